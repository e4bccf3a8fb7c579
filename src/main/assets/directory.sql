-- The directory of Yangon that ships with the app: run into the database on the first start.
-- Myanmar texts are stored in the Zawgyi encoding, like every text the app stores.
-- Every row reads as the screens index it: [0..3] names (English, Myanmar, Chinese CN, Chinese TW),
-- [6],[7] lower-case search keys, [8] code (line no / icon code), the last column is the row id.
CREATE TABLE tbl_city(name_en text, name_mm text, name_cn text, name_tw text, region_en text, region_mm text,
  search_en text, search_mm text, city_code text, lat text, lng text, _id integer PRIMARY KEY);
INSERT INTO tbl_city VALUES('Yangon', 'ရန္ကုန္', '仰光', '仰光', 'Yangon Region', 'ရန္ကုန္တိုင္း', 'yangon', 'ရန္ကုန္', '1', '16.8409', '96.1735', 1);
INSERT INTO tbl_city VALUES('Mandalay', 'မနၲေလး', '曼德勒', '曼德勒', 'Mandalay Region', 'မနၲေလးတိုင္း', 'mandalay', 'မနၲေလး', '2', '21.9588', '96.0891', 2);
INSERT INTO tbl_city VALUES('Nay Pyi Taw', 'ေနျပည္ေတာ္', '内比都', '內比都', 'Union Territory', 'ျပည္ေထာင္စုနယ္ေျမ', 'nay pyi taw', 'ေနျပည္ေတာ္', '3', '19.7633', '96.0785', 3);
-- townships: [9] city id
CREATE TABLE tbl_township(name_en text, name_mm text, name_cn text, name_tw text, note_en text, note_mm text,
  search_en text, search_mm text, line_no text, city_id text, _id integer PRIMARY KEY);
INSERT INTO tbl_township VALUES('Latha', 'လသာ', '拉塔', '拉塔', '', '', 'latha', 'လသာ', '1', '1', 1);
INSERT INTO tbl_township VALUES('Kamayut', 'ကမာရြတ္', '甘马育', '甘馬育', '', '', 'kamayut', 'ကမာရြတ္', '2', '1', 2);
INSERT INTO tbl_township VALUES('Bahan', 'ဗဟန္း', '巴汉', '巴漢', '', '', 'bahan', 'ဗဟန္း', '3', '1', 3);
INSERT INTO tbl_township VALUES('Kyauktada', 'ေက်ာက္တံတား', '皎达达', '皎達達', '', '', 'kyauktada', 'ေက်ာက္တံတား', '4', '1', 4);
-- main categories: [8] icon code, [9] city id
CREATE TABLE tbl_category(name_en text, name_mm text, name_cn text, name_tw text, note_en text, note_mm text,
  search_en text, search_mm text, icon text, city_id text, sort_order text, _id integer PRIMARY KEY);
INSERT INTO tbl_category VALUES('Hospitals & Clinics', 'ေဆးရုံနွင့္ေဆးခန္းမ်ား', '医院和诊所', '醫院和診所', '', '', 'hospitals & clinics', 'ေဆးရုံနွင့္ေဆးခန္းမ်ား', '11', '1', '1', 1);
INSERT INTO tbl_category VALUES('Banks', 'ဘဏ္မ်ား', '银行', '銀行', '', '', 'banks', 'ဘဏ္မ်ား', '12', '1', '2', 2);
INSERT INTO tbl_category VALUES('Hotels & Restaurants', 'ဟိုတယ္နွင့္စားေသာက္ဆိုင္မ်ား', '酒店和餐厅', '酒店和餐廳', '', '', 'hotels & restaurants', 'ဟိုတယ္နွင့္စားေသာက္ဆိုင္မ်ား', '13', '1', '3', 3);
-- sub-categories: [8] icon code, [10] column of the dial name, [11] branch key, [12] main category id
CREATE TABLE tbl_subcategory(name_en text, name_mm text, name_cn text, name_tw text, note_en text, note_mm text,
  search_en text, search_mm text, icon text, banner text, dial_col text, branch_key text, category_id text,
  _id integer PRIMARY KEY);
INSERT INTO tbl_subcategory VALUES('General Hospitals', 'ျပည္သူ့ေဆးရုံမ်ား', '公立医院', '公立醫院', '', '', 'general hospitals', 'ျပည္သူ့ေဆးရုံမ်ား', '21', '', '0', '', '1', 1);
INSERT INTO tbl_subcategory VALUES('Private Hospitals', 'ပုဂၢလိကေဆးရုံမ်ား', '私立医院', '私立醫院', '', '', 'private hospitals', 'ပုဂၢလိကေဆးရုံမ်ား', '22', '', '0', '', '1', 2);
INSERT INTO tbl_subcategory VALUES('Commercial Banks', 'ကုန္သြယ္ေရးဘဏ္မ်ား', '商业银行', '商業銀行', '', '', 'commercial banks', 'ကုန္သြယ္ေရးဘဏ္မ်ား', '23', '', '0', '', '2', 3);
INSERT INTO tbl_subcategory VALUES('Hotels', 'ဟိုတယ္မ်ား', '酒店', '酒店', '', '', 'hotels', 'ဟိုတယ္မ်ား', '24', '', '0', '', '3', 4);
INSERT INTO tbl_subcategory VALUES('Myanmar Food', 'ျမန္မာအစားအစာ', '缅甸菜', '緬甸菜', '', '', 'myanmar food', 'ျမန္မာအစားအစာ', '25', '', '0', '', '3', 5);
-- businesses: [8] line no, [9] map icon text, [10] column of the dial name, [11] branch key (set: the business
-- has branches), [12] sub-category id, [13] address, [14] phones (entries "label|type|number" joined by ";"),
-- [15] e-mails, [16] websites, [17] Facebook pages, [18] open 24 h, [19] opening times, [20],[21] hours note
-- (Myanmar, English), [22] latitude, [23] longitude, [24],[25] subtitle, [26],[27] description (English, Myanmar),
-- [28] township id
CREATE TABLE tbl_business(name_en text, name_mm text, name_cn text, name_tw text, note_en text, note_mm text,
  search_en text, search_mm text, line_no text, map_icon text, dial_col text, branch_key text, subcategory_id text,
  address text, phones text, emails text, websites text, facebook text, open24 text, opening_times text,
  hours_note_mm text, hours_note_en text, lat text, lng text, subtitle_en text, subtitle_mm text, desc_en text,
  desc_mm text, township_id text, _id integer PRIMARY KEY);
INSERT INTO tbl_business VALUES('Yangon General Hospital', 'ရန္ကုန္ျပည္သူ့ေဆးရုံျကီး', '仰光总医院', '仰光總醫院', '', '', 'yangon general hospital', 'ရန္ကုန္ျပည္သူ့ေဆးရုံျကီး', '101', 'H', '0', '', '1', 'Bogyoke Aung San Road, Latha Township, Yangon', 'Tel|1|01-256112;Emergency|1|01-256123', '', 'https://ygh.gov.mm', '', '1', '', '', '', '16.7797', '96.1497', 'Public hospital', 'ျပည္သူ့ေဆးရုံ', 'Teaching hospital with a 24-hour emergency department.', 'အေရးေပါ္ဌာန ၂၄ နာရီဖြင့္သည္။', '1', 1);
INSERT INTO tbl_business VALUES('Asia Royal Hospital', 'အာရွေတာ္ဝင္ေဆးရုံ', '亚洲皇家医院', '亞洲皇家醫院', '', '', 'asia royal hospital', 'အာရွေတာ္ဝင္ေဆးရုံ', '102', 'H', '0', '', '2', 'No. 14, Baho Road, Sanchaung Township, Yangon', 'Tel|1|01-2304999', 'info@asiaroyalhospital.com', 'https://www.asiaroyalhospital.com', 'asiaroyalhospital', '1', '', '', '', '16.8038', '96.1297', 'Private hospital', 'ပုဂၢလိကေဆးရုံ', 'General and specialist care.', 'အေထြေထြနွင့္ အထူးကုကုသမွု။', '2', 2);
INSERT INTO tbl_business VALUES('KBZ Bank', 'ကေမၻာဇဘဏ္', '甘波扎银行', '甘波紮銀行', '', '', 'kbz bank', 'ကေမၻာဇဘဏ္', '103', 'B', '0', '1', '3', 'No. 615/1, Pyay Road, Kamayut Township, Yangon', 'Call Centre|1|01-538075', 'info@kbzbank.com', 'https://www.kbzbank.com', 'KBZBank', '0', 'Mon-Fri 09:30-15:00', 'ရုံးပိတ္ရက္ ပိတ္သည္', 'Closed on public holidays', '16.8235', '96.1326', 'Commercial bank', 'ကုန္သြယ္ေရးဘဏ္', 'Accounts, remittance and cards.', 'ေငြစာရင္း၊ ေငြလြွဲနွင့္ ကတ္မ်ား။', '2', 3);
INSERT INTO tbl_business VALUES('Sule Shangri-La', 'ဆူးေလရွန္ဂရီလာ', '苏雷香格里拉', '蘇雷香格里拉', '', '', 'sule shangri-la', 'ဆူးေလရွန္ဂရီလာ', '104', 'T', '0', '', '4', 'No. 223, Sule Pagoda Road, Kyauktada Township, Yangon', 'Tel|1|01-242828', 'reservations.ssyn@shangri-la.com', 'https://www.shangri-la.com', '', '1', '', '', '', '16.7772', '96.1585', 'Hotel', 'ဟိုတယ္', 'Downtown hotel near Sule Pagoda.', 'ဆူးေလဘုရားအနီး ဟိုတယ္။', '4', 4);
INSERT INTO tbl_business VALUES('Feel Myanmar Food', 'ဖီးလ္ျမန္မာအစားအစာ', '感觉缅甸餐厅', '感覺緬甸餐廳', '', '', 'feel myanmar food', 'ဖီးလ္ျမန္မာအစားအစာ', '105', 'R', '0', '', '5', 'No. 124, Pyidaungsu Yeiktha Road, Dagon Township, Yangon', 'Tel|1|01-725499', '', '', 'feelrestaurant', '0', 'Daily 06:00-21:30', '', '', '16.7985', '96.1506', 'Myanmar restaurant', 'ျမန္မာစားေသာက္ဆိုင္', 'Myanmar curries and salads.', 'ျမန္မာဟင္းလ်ာနွင့္ အသုပ္မ်ား။', '3', 5);
-- branches: the columns of a business, [29] the business id
CREATE TABLE tbl_branch(name_en text, name_mm text, name_cn text, name_tw text, note_en text, note_mm text,
  search_en text, search_mm text, line_no text, map_icon text, dial_col text, branch_key text, subcategory_id text,
  address text, phones text, emails text, websites text, facebook text, open24 text, opening_times text,
  hours_note_mm text, hours_note_en text, lat text, lng text, subtitle_en text, subtitle_mm text, desc_en text,
  desc_mm text, township_id text, business_id text, _id integer PRIMARY KEY);
INSERT INTO tbl_branch VALUES('KBZ Bank (Bahan Branch)', 'ကေမၻာဇဘဏ္ (ဗဟန္းဌာနခြဲ)', '', '', '', '', 'kbz bank bahan', 'ကေမၻာဇဘဏ္ ဗဟန္း', '201', 'B', '0', '', '3', 'No. 51, Shwegondaing Road, Bahan Township, Yangon', 'Tel|1|01-559311', '', 'https://www.kbzbank.com', '', '0', 'Mon-Fri 09:30-15:00', '', '', '16.8118', '96.1561', 'Branch', 'ဌာနခြဲ', '', '', '3', '3', 1);
INSERT INTO tbl_branch VALUES('KBZ Bank (Latha Branch)', 'ကေမၻာဇဘဏ္ (လသာဌာနခြဲ)', '', '', '', '', 'kbz bank latha', 'ကေမၻာဇဘဏ္ လသာ', '202', 'B', '0', '', '3', 'No. 250, Mahabandoola Road, Latha Township, Yangon', 'Tel|1|01-386071', '', 'https://www.kbzbank.com', '', '0', 'Mon-Fri 09:30-15:00', '', '', '16.7740', '96.1540', 'Branch', 'ဌာနခြဲ', '', '', '1', '3', 2);
