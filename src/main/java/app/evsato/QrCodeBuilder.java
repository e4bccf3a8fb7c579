/*
 * Builds a square QR code bitmap from fields of a record array. The constructor sets the bitmap
 * size once, at 42% of the shorter screen side. buildQrContent joins the address fields, splits
 * the display field by the data-query delimiter and asks the core for the text to encode.
 * encodeBitmap then draws the ZXing matrix pixel by pixel.
 */
package app.evsato;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import java.util.Hashtable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import util.StringSplitter;

public class QrCodeBuilder {

    private Context context;

    private String separator;

    private int qrSize;

    public QrCodeBuilder(Context context) {


        this.context = context;
        // Separator placed between the two address parts.
        separator = context.getResources().getString(R.string.md_EmailWebsite_deli);

        if (sm3MDNew.core == null)
            sm3MDNew.core = new AppController(context);

        qrSize = computeQrSize();
    }

    /**
     * Integer math, multiplied before dividing: a 1080 by 1920 screen gives 1080 * 42 / 100 = 453.
     */
    private int computeQrSize() {
        int[] screenSize = sm3MDNew.core.getScreenSize(context);
        int width = screenSize[0];
        int height = screenSize[1];

        int size;
        if (width > height)
            size = height;
        else
            size = width;

        return (size * 42 / 100);
    }

    /**
     * Returns null when ZXing throws WriterException. Otherwise it returns one black or white ARGB
     * pixel per matrix cell.
     */
    private Bitmap encodeBitmap(String str) {
        QRCodeWriter writer = new QRCodeWriter();
        Bitmap bitmap = null;
        try {
            Hashtable hashtable = new Hashtable();
            // UTF-8 lets non-ASCII text be encoded.
            hashtable.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = writer.encode(str, BarcodeFormat.QR_CODE, qrSize, qrSize,
                    hashtable);
            int bitmapWidth = matrix.getWidth();
            int bitmapHeight = matrix.getHeight();
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
                    Bitmap.Config.ARGB_8888);
            for (int i = 0; i < bitmapWidth; i++) {
                for (int j = 0; j < bitmapHeight; j++) {
                    bitmap.setPixel(i, j, matrix.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * dm_array needs at least 18 entries, because indices 13 to 17 are read. Each "p" in field 14
     * is replaced by the separator, and the split limit of -1 keeps trailing empty parts. The
     * address is field 16, field 16 plus the separator and formatted field 17, formatted field 17
     * alone, or empty, depending on which fields are non-empty.
     */
    public Bitmap buildQrCode(String[] dm_array, String featureCode, String id) {

        String targ_secMDNewfield = dm_array[14].replaceAll("p", context.getResources().getString(R.string.md_EmailWebsite_deli));

        String[] displayArray = targ_secMDNewfield.split(
                new StringSplitter(sm3MDNew.core.dataQuery.getDelimiter()).pattern(), -1);
        StringBuffer str_address = new StringBuffer();

        if (dm_array[16] != null && dm_array[16].length() > 0) {
            str_address.append(dm_array[16]);

            if (dm_array[17] != null && dm_array[17].length() > 0) {
                str_address.append(separator
                        + sm3MDNew.core.formatValue(dm_array[17]));
            }
        } else if (dm_array[17] != null && dm_array[17].length() > 0) {
            str_address.append(sm3MDNew.core.formatValue(dm_array[17]));
        }

        String str = sm3MDNew.core.buildQrContent(new String[]{id,
                dm_array[13], dm_array[15], str_address.toString()}, displayArray,
                featureCode);

        return encodeBitmap(str);
    }

}
