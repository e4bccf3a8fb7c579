package app.settings;

import app.evsato.AppController;

/** A company's app setting as its parts: e.g. the banner look {background "#rrggbb", most banners, slide ms}. */
public class FeatureSettings {
    /** The parts of the company's setting of that name; null when it has none. */
    public static String[] read(AppController core, String name, String companyId) {
        String value = core.repository.getAppSetting(companyId, name);
        // The -1 limit keeps trailing empty parts, so positions stay fixed: "#fff,," gives
        // {"#fff", "", ""}.
        return value == null ? null : value.split(",", -1);
    }
}
