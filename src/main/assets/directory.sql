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
CREATE TABLE tbl_main_category(name_en text, name_mm text, name_cn text, name_tw text, note_en text, note_mm text,
  search_en text, search_mm text, icon text, city_id text, sort_order text, _id integer PRIMARY KEY);
INSERT INTO tbl_main_category VALUES('Hospitals & Clinics', 'ေဆးရုံနွင့္ေဆးခန္းမ်ား', '医院和诊所', '醫院和診所', '', '', 'hospitals & clinics', 'ေဆးရုံနွင့္ေဆးခန္းမ်ား', '11', '1', '1', 1);
INSERT INTO tbl_main_category VALUES('Banks', 'ဘဏ္မ်ား', '银行', '銀行', '', '', 'banks', 'ဘဏ္မ်ား', '12', '1', '2', 2);
INSERT INTO tbl_main_category VALUES('Hotels & Restaurants', 'ဟိုတယ္နွင့္စားေသာက္ဆိုင္မ်ား', '酒店和餐厅', '酒店和餐廳', '', '', 'hotels & restaurants', 'ဟိုတယ္နွင့္စားေသာက္ဆိုင္မ်ား', '13', '1', '3', 3);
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
-- [15] e-mails, [16] websites, [17] Facebook pages, [18] open 24 h ('1', else ''), [19] opening times (entries
-- "days time" joined by ";"), [20],[21] hours note (Myanmar, English), [22] latitude, [23] longitude, [24],[25]
-- subtitle, [26],[27] description (English, Myanmar), [28] township id; line nos are unique over businesses and
-- branches. A row with no e-mail, website, Facebook page or map position is a free listing (the bottom of a list).
CREATE TABLE tbl_business(name_en text, name_mm text, name_cn text, name_tw text, note_en text, note_mm text,
  search_en text, search_mm text, line_no text, map_icon text, dial_col text, branch_key text, subcategory_id text,
  address text, phones text, emails text, websites text, facebook text, open24 text, opening_times text,
  hours_note_mm text, hours_note_en text, lat text, lng text, subtitle_en text, subtitle_mm text, desc_en text,
  desc_mm text, township_id text, _id integer PRIMARY KEY);
INSERT INTO tbl_business VALUES('Yangon General Hospital', 'ရန္ကုန္ျပည္သူ့ေဆးရုံျကီး', '仰光总医院', '仰光總醫院', '', '', 'yangon general hospital', 'ရန္ကုန္ျပည္သူ့ေဆးရုံျကီး', '101', 'H', '0', '', '1', 'Bogyoke Aung San Road, Latha Township, Yangon', 'Tel|1|01-256112;Emergency|1|01-256123', '', 'https://ygh.gov.mm', '', '1', '', '', '', '16.7797', '96.1497', 'Public hospital', 'ျပည္သူ့ေဆးရုံ', 'Teaching hospital with a 24-hour emergency department.', 'အေရးေပါ္ဌာန ၂၄ နာရီဖြင့္သည္။', '1', 1);
INSERT INTO tbl_business VALUES('Asia Royal Hospital', 'အာရွေတာ္ဝင္ေဆးရုံ', '亚洲皇家医院', '亞洲皇家醫院', '', '', 'asia royal hospital', 'အာရွေတာ္ဝင္ေဆးရုံ', '102', 'H', '0', '', '2', 'No. 14, Baho Road, Sanchaung Township, Yangon', 'Tel|1|01-2304999', 'info@asiaroyalhospital.com', 'https://www.asiaroyalhospital.com', 'asiaroyalhospital', '1', '', '', '', '16.8038', '96.1297', 'Private hospital', 'ပုဂၢလိကေဆးရုံ', 'General and specialist care.', 'အေထြေထြနွင့္ အထူးကုကုသမွု။', '2', 2);
INSERT INTO tbl_business VALUES('KBZ Bank', 'ကေမၻာဇဘဏ္', '甘波扎银行', '甘波紮銀行', '', '', 'kbz bank', 'ကေမၻာဇဘဏ္', '103', 'B', '0', '1', '3', 'No. 615/1, Pyay Road, Kamayut Township, Yangon', 'Call Centre|1|01-538075;Hotline|1|09-5380750;Fax|1|01-538066', 'info@kbzbank.com', 'https://www.kbzbank.com', 'KBZBank', '', 'Mon-Fri 09:30-15:00;Sat 09:30-12:00', 'ရုံးပိတ္ရက္ ပိတ္သည္', 'Closed on public holidays', '16.8235', '96.1326', 'Commercial bank', 'ကုန္သြယ္ေရးဘဏ္', 'Accounts, remittance and cards.', 'ေငြစာရင္း၊ ေငြလြွဲနွင့္ ကတ္မ်ား။', '2', 3);
INSERT INTO tbl_business VALUES('Sule Shangri-La', 'ဆူးေလရွန္ဂရီလာ', '苏雷香格里拉', '蘇雷香格里拉', '', '', 'sule shangri-la', 'ဆူးေလရွန္ဂရီလာ', '104', 'T', '0', '', '4', 'No. 223, Sule Pagoda Road, Kyauktada Township, Yangon', 'Tel|1|01-242828', 'reservations.ssyn@shangri-la.com', 'https://www.shangri-la.com', '', '1', '', '', '', '16.7772', '96.1585', 'Hotel', 'ဟိုတယ္', 'Downtown hotel near Sule Pagoda.', 'ဆူးေလဘုရားအနီး ဟိုတယ္။', '4', 4);
INSERT INTO tbl_business VALUES('Feel Myanmar Food', 'ဖီးလ္ျမန္မာအစားအစာ', '感觉缅甸餐厅', '感覺緬甸餐廳', '', '', 'feel myanmar food', 'ဖီးလ္ျမန္မာအစားအစာ', '105', 'R', '0', '', '5', 'No. 124, Pyidaungsu Yeiktha Road, Dagon Township, Yangon', 'Tel|1|01-725499', '', '', 'feelrestaurant', '', 'Daily 06:00-21:30', '', '', '16.7985', '96.1506', 'Myanmar restaurant', 'ျမန္မာစားေသာက္ဆိုင္', 'Myanmar curries and salads.', 'ျမန္မာဟင္းလ်ာနွင့္ အသုပ္မ်ား။', '3', 5);
INSERT INTO tbl_business VALUES('Shan Yoe Yar', 'ရွမ္းရိုးရာ', '掸族家乡菜', '撣族家鄉菜', '', '', 'shan yoe yar', 'ရွမ္းရိုးရာ', '106', 'R', '0', '', '5', 'No. 169, Dhammazedi Road, Bahan Township, Yangon', 'Tel|1|01-549163;Mobile|1|09-777007788', 'info@shanyoeyar.com', 'https://www.shanyoeyar.com', 'shanyoeyar', '', 'Mon-Sat 11:00-22:00;Sun 11:00-21:00', '', 'Last order 30 minutes before closing', '16.8052', '96.1547', 'Shan restaurant', 'ရွမ္းစားေသာက္ဆိုင္', 'Shan noodles, rice dishes and salads.', 'ရွမ္းေခါက္ဆြဲနွင့္ ထမင္းဟင္းမ်ား။', '3', 6);
INSERT INTO tbl_business VALUES('Aung Mingalar Shan Noodle', 'ေအာင္မဂၤလာ ရွမ္းေခါက္ဆြဲ', '昂明加拉掸面', '昂明加拉撣麵', '', '', 'aung mingalar shan noodle', 'ေအာင္မဂၤလာ ရွမ္းေခါက္ဆြဲ', '107', 'R', '0', '', '5', 'No. 34, Nawaday Street, Dagon Township, Yangon', 'Tel|1|09-5153222', '', '', 'aungmingalarshannoodle', '', 'Daily 06:00-21:00', '', '', '16.7938', '96.1442', 'Noodle shop', 'ေခါက္ဆြဲဆိုင္', 'Shan noodles since 1978.', 'ရွမ္းေခါက္ဆြဲ။', '3', 7);
INSERT INTO tbl_business VALUES('Daw Khin Mohinga', 'ေဒၚခင္မုန္႔ဟင္းခါး', '杜钦鱼汤粉', '杜欽魚湯粉', '', '', 'daw khin mohinga', 'ေဒၚခင္မုန္႔ဟင္းခါး', '108', 'R', '0', '', '5', 'No. 12, 37th Street, Kyauktada Township, Yangon', 'Tel|1|09-420012345', '', '', '', '', '', '', '', '', '', '', '', '', '', '4', 8);
INSERT INTO tbl_business VALUES('Shwe Htoo Tea Shop', 'ေရႊထူး လက္ဖက္ရည္ဆိုင္', '瑞图茶馆', '瑞圖茶館', '', '', 'shwe htoo tea shop', 'ေရႊထူး လက္ဖက္ရည္ဆိုင္', '109', 'R', '0', '', '5', '', 'Tel|1|01-384455;Mobile|1|09-250123456', '', '', '', '', '', '', '', '', '', '', '', '', '', '1', 9);
INSERT INTO tbl_business VALUES('AYA Bank', 'ဧရာဝတီဘဏ္', '阿亚银行', '阿亞銀行', '', '', 'aya bank', 'ဧရာဝတီဘဏ္', '110', 'B', '0', '', '3', 'No. 81, U Wisara Road, Kamayut Township, Yangon', 'Call Centre|1|01-2317777', 'customercare@ayabank.com', 'https://www.ayabank.com', 'AYABank', '', 'Mon-Fri 09:30-15:00', '', '', '16.8064', '96.1432', 'Commercial bank', 'ကုန္သြယ္ေရးဘဏ္', 'Accounts, loans and mobile banking.', 'ေငြစာရင္း၊ ေခ်းေငြနွင့္ မိုဘိုင္းဘဏ္။', '2', 10);
INSERT INTO tbl_business VALUES('Myanmar Citizens Bank', 'ျမန္မာ့ႏိုင္ငံသားမ်ားဘဏ္', '缅甸公民银行', '緬甸公民銀行', '', '', 'myanmar citizens bank', 'ျမန္မာ့ႏိုင္ငံသားမ်ားဘဏ္', '111', 'B', '0', '', '3', 'No. 383, Mahabandoola Road, Kyauktada Township, Yangon', 'Tel|1|01-377932', '', '', '', '', '', '', '', '', '', '', '', '', '', '4', 11);
INSERT INTO tbl_business VALUES('North Okkalapa General Hospital', 'ေျမာက္ဥကၠလာပ ျပည္သူ့ေဆးရုံျကီး', '北奥加拉帕综合医院', '北奧加拉帕綜合醫院', '', '', 'north okkalapa general hospital', 'ေျမာက္ဥကၠလာပ ျပည္သူ့ေဆးရုံျကီး', '112', 'H', '0', '', '1', 'Thudhamma Road, North Okkalapa Township, Yangon', 'Tel|1|01-690281;Emergency|1|01-690282', '', '', '', '1', '', '', '', '16.9060', '96.1640', 'Public hospital', 'ျပည္သူ့ေဆးရုံ', 'General hospital with an emergency department.', 'အေရးေပါ္ဌာန ရွိသည္။', '', 12);
-- branches: the columns of a business, [29] the business id
CREATE TABLE tbl_branch(name_en text, name_mm text, name_cn text, name_tw text, note_en text, note_mm text,
  search_en text, search_mm text, line_no text, map_icon text, dial_col text, branch_key text, subcategory_id text,
  address text, phones text, emails text, websites text, facebook text, open24 text, opening_times text,
  hours_note_mm text, hours_note_en text, lat text, lng text, subtitle_en text, subtitle_mm text, desc_en text,
  desc_mm text, township_id text, business_id text, _id integer PRIMARY KEY);
INSERT INTO tbl_branch VALUES('Bahan Branch', 'ဗဟန္းဌာနခြဲ', '', '', '', '', 'kbz bank bahan branch', 'ကေမၻာဇဘဏ္ ဗဟန္း', '201', 'B', '0', '', '3', 'No. 51, Shwegondaing Road, Bahan Township, Yangon', 'Tel|1|01-559311', '', 'https://www.kbzbank.com', '', '', 'Mon-Fri 09:30-15:00', '', '', '16.8118', '96.1561', 'Branch', 'ဌာနခြဲ', '', '', '3', '3', 1);
INSERT INTO tbl_branch VALUES('Latha Branch', 'လသာဌာနခြဲ', '', '', '', '', 'kbz bank latha branch', 'ကေမၻာဇဘဏ္ လသာ', '202', 'B', '0', '', '3', 'No. 250, Mahabandoola Road, Latha Township, Yangon', 'Tel|1|01-386071', '', 'https://www.kbzbank.com', '', '', 'Mon-Fri 09:30-15:00', '', '', '16.7740', '96.1540', 'Branch', 'ဌာနခြဲ', '', '', '1', '3', 2);
INSERT INTO tbl_branch VALUES('Dagon Branch', 'ဒဂုံဌာနခြဲ', '', '', '', '', 'kbz bank dagon branch', 'ကေမၻာဇဘဏ္ ဒဂုံ', '203', 'B', '0', '', '3', 'No. 8, Pyay Road, Dagon Township, Yangon', 'Tel|1|01-381122;Tel|1|01-381123', 'dagon.branch@kbzbank.com', 'https://www.kbzbank.com', '', '', 'Mon-Fri 09:30-15:00;Sat 09:30-12:00', '', '', '16.8012', '96.1462', 'Branch', 'ဌာနခြဲ', 'Foreign exchange counter and ATMs.', 'ႏိုင္ငံျခားေငြလဲလွယ္ေရးနွင့္ ATM မ်ား။', '3', '3', 3);
INSERT INTO tbl_branch VALUES('Thingangyun Branch', 'သဃၤန္းကြၽန္းဌာနခြဲ', '', '', '', '', 'kbz bank thingangyun branch', 'ကေမၻာဇဘဏ္ သဃၤန္းကြၽန္း', '204', 'B', '0', '', '3', 'No. 5, Lay Daunt Kan Road, Thingangyun Township, Yangon', 'Tel|1|01-571234', '', '', '', '', '', '', '', '', '', 'Branch', 'ဌာနခြဲ', '', '', '', '3', 4);
-- emergency numbers: type 0 police, 1 fire brigade, 2 ambulance (page = city: 0 Yangon, 1 Mandalay,
-- 2 Nay Pyi Taw); type 3 highway (page = section: 0 police station, 1 emergency, 2 car workshop,
-- 3 maintenance), with sub_en/sub_mm the place; several numbers in a phone are joined by ","
CREATE TABLE tbl_emergency(name_en text, name_mm text, sub_en text, sub_mm text, phone text, type text, page text,
  _id integer PRIMARY KEY);
INSERT INTO tbl_emergency VALUES('Yangon Region Police Headquarters', 'ရန္ကုန္တိုင္းေဒသျကီး ရဲတပ္ဖြဲ့ ဌာနခ်ုပ္', '', '', '01-2301199,01-2301200', '0', '0', 1);
INSERT INTO tbl_emergency VALUES('Kamayut Township Police Station', 'ကမာရြတ္ျမို့နယ္ ရဲစခန္း', '', '', '01-2301311', '0', '0', 2);
INSERT INTO tbl_emergency VALUES('Latha Township Police Station', 'လသာျမို့နယ္ ရဲစခန္း', '', '', '01-2301322', '0', '0', 3);
INSERT INTO tbl_emergency VALUES('Mandalay Region Police Headquarters', 'မနၲေလးတိုင္းေဒသျကီး ရဲတပ္ဖြဲ့ ဌာနခ်ုပ္', '', '', '02-4301199', '0', '1', 4);
INSERT INTO tbl_emergency VALUES('Chanayethazan Township Police Station', 'ခ်မ္းေအးသာစံျမို့နယ္ ရဲစခန္း', '', '', '02-4301311', '0', '1', 5);
INSERT INTO tbl_emergency VALUES('Nay Pyi Taw Police Headquarters', 'ေနျပည္ေတာ္ ရဲတပ္ဖြဲ့ ဌာနခ်ုပ္', '', '', '067-3401199', '0', '2', 6);
INSERT INTO tbl_emergency VALUES('Zabuthiri Township Police Station', 'ဇမၺူသီရိျမို့နယ္ ရဲစခန္း', '', '', '067-3401311', '0', '2', 7);
INSERT INTO tbl_emergency VALUES('Yangon Fire Services Headquarters', 'ရန္ကုန္ မီးသတ္ ဌာနခ်ုပ္', '', '', '01-2302191', '1', '0', 8);
INSERT INTO tbl_emergency VALUES('Bahan Fire Station', 'ဗဟန္း မီးသတ္စခန္း', '', '', '01-2302211', '1', '0', 9);
INSERT INTO tbl_emergency VALUES('Kyauktada Fire Station', 'ေက်ာက္တံတား မီးသတ္စခန္း', '', '', '01-2302222', '1', '0', 10);
INSERT INTO tbl_emergency VALUES('Mandalay Fire Services Headquarters', 'မနၲေလး မီးသတ္ ဌာနခ်ုပ္', '', '', '02-4302191', '1', '1', 11);
INSERT INTO tbl_emergency VALUES('Mahaaungmye Fire Station', 'မဟာေအာင္ေျမ မီးသတ္စခန္း', '', '', '02-4302211', '1', '1', 12);
INSERT INTO tbl_emergency VALUES('Nay Pyi Taw Fire Services Headquarters', 'ေနျပည္ေတာ္ မီးသတ္ ဌာနခ်ုပ္', '', '', '067-3402191', '1', '2', 13);
INSERT INTO tbl_emergency VALUES('Pyinmana Fire Station', 'ပ်ဉ္းမနား မီးသတ္စခန္း', '', '', '067-3402211', '1', '2', 14);
INSERT INTO tbl_emergency VALUES('Yangon General Hospital', 'ရန္ကုန္ ျပည္သူ့ေဆးရုံျကီး', '', '', '01-2303192', '2', '0', 15);
INSERT INTO tbl_emergency VALUES('North Okkalapa General Hospital', 'ေျမာက္ဥကၠလာပ ျပည္သူ့ေဆးရုံျကီး', '', '', '01-2303211', '2', '0', 16);
INSERT INTO tbl_emergency VALUES('Myanmar Red Cross Ambulance (Yangon)', 'ျမန္မာနိုင္ငံ ျကက္ေျခနီ လူနာတင္ယာဉ္ (ရန္ကုန္)', '', '', '01-2303222,09-450300222', '2', '0', 17);
INSERT INTO tbl_emergency VALUES('Mandalay General Hospital', 'မနၲေလး ျပည္သူ့ေဆးရုံျကီး', '', '', '02-4303192', '2', '1', 18);
INSERT INTO tbl_emergency VALUES('Myanmar Red Cross Ambulance (Mandalay)', 'ျမန္မာနိုင္ငံ ျကက္ေျခနီ လူနာတင္ယာဉ္ (မနၲေလး)', '', '', '02-4303211', '2', '1', 19);
INSERT INTO tbl_emergency VALUES('Nay Pyi Taw General Hospital (1000 beds)', 'ေနျပည္ေတာ္ ျပည္သူ့ေဆးရုံျကီး (ခုတင္ ၁၀၀၀)', '', '', '067-3403192', '2', '2', 20);
INSERT INTO tbl_emergency VALUES('Pyinmana General Hospital', 'ပ်ဉ္းမနား ျပည္သူ့ေဆးရုံျကီး', '', '', '067-3403211', '2', '2', 21);
INSERT INTO tbl_emergency VALUES('Expressway Police Station, Mile 57', 'အျမန္လမ္း ရဲစခန္း (မိုင္ ၅၇)', 'Mile 57, Yangon-Mandalay Expressway', 'ရန္ကုန္-မနၲေလး အျမန္လမ္း၊ မိုင္ ၅၇', '09-450301057', '3', '0', 22);
INSERT INTO tbl_emergency VALUES('Expressway Police Station, Mile 115', 'အျမန္လမ္း ရဲစခန္း (မိုင္ ၁၁၅)', 'Mile 115, Yangon-Mandalay Expressway', 'ရန္ကုန္-မနၲေလး အျမန္လမ္း၊ မိုင္ ၁၁၅', '09-450301115', '3', '0', 23);
INSERT INTO tbl_emergency VALUES('Expressway Police Station, Mile 210', 'အျမန္လမ္း ရဲစခန္း (မိုင္ ၂၁၀)', 'Mile 210, Yangon-Mandalay Expressway, near Nay Pyi Taw', 'ရန္ကုန္-မနၲေလး အျမန္လမ္း၊ မိုင္ ၂၁၀၊ ေနျပည္ေတာ္အနီး', '09-450301210', '3', '0', 24);
INSERT INTO tbl_emergency VALUES('Expressway Rescue Team (Yangon section)', 'အျမန္လမ္း ကယ္ဆယ္ေရးအဖြဲ့ (ရန္ကုန္ပိုင္း)', 'Mile 0 to 120, Yangon-Mandalay Expressway', 'ရန္ကုန္-မနၲေလး အျမန္လမ္း၊ မိုင္ ၀ မွ ၁၂၀', '09-450302001', '3', '1', 25);
INSERT INTO tbl_emergency VALUES('Expressway Rescue Team (Nay Pyi Taw section)', 'အျမန္လမ္း ကယ္ဆယ္ေရးအဖြဲ့ (ေနျပည္ေတာ္ပိုင္း)', 'Mile 120 to 250, Yangon-Mandalay Expressway', 'ရန္ကုန္-မနၲေလး အျမန္လမ္း၊ မိုင္ ၁၂၀ မွ ၂၅၀', '09-450302002', '3', '1', 26);
INSERT INTO tbl_emergency VALUES('Expressway Rescue Team (Mandalay section)', 'အျမန္လမ္း ကယ္ဆယ္ေရးအဖြဲ့ (မနၲေလးပိုင္း)', 'Mile 250 to 366, Yangon-Mandalay Expressway', 'ရန္ကုန္-မနၲေလး အျမန္လမ္း၊ မိုင္ ၂၅၀ မွ ၃၆၆', '09-450302003', '3', '1', 27);
INSERT INTO tbl_emergency VALUES('Expressway Car Workshop, Mile 115', 'အျမန္လမ္း ကားဝပ္ေရွာ့ (မိုင္ ၁၁၅)', 'Mile 115 service area, Yangon-Mandalay Expressway', 'ရန္ကုန္-မနၲေလး အျမန္လမ္း၊ မိုင္ ၁၁၅ ဝန္ေဆာင္မွုစခန္း', '09-450303115', '3', '2', 28);
INSERT INTO tbl_emergency VALUES('Expressway Car Workshop, Mile 241', 'အျမန္လမ္း ကားဝပ္ေရွာ့ (မိုင္ ၂၄၁)', 'Mile 241 service area, Yangon-Mandalay Expressway', 'ရန္ကုန္-မနၲေလး အျမန္လမ္း၊ မိုင္ ၂၄၁ ဝန္ေဆာင္မွုစခန္း', '09-450303241', '3', '2', 29);
INSERT INTO tbl_emergency VALUES('Highway Car Workshop, Bago', 'လမ္းမျကီး ကားဝပ္ေရွာ့ (ပဲခူး)', 'Yangon-Mandalay Highway (old road), Bago', 'ရန္ကုန္-မနၲေလး လမ္းမေဟာင္း၊ ပဲခူး', '052-2303001', '3', '2', 30);
INSERT INTO tbl_emergency VALUES('Expressway Maintenance Office (Yangon)', 'အျမန္လမ္း ျပုျပင္ထိန္းသိမ္းေရးရုံး (ရန္ကုန္)', 'Mile 0 toll gate, Yangon-Mandalay Expressway', 'ရန္ကုန္-မနၲေလး အျမန္လမ္း၊ မိုင္ ၀ လမ္းေျကးဂိတ္', '01-2304001', '3', '3', 31);
INSERT INTO tbl_emergency VALUES('Expressway Maintenance Office (Nay Pyi Taw)', 'အျမန္လမ္း ျပုျပင္ထိန္းသိမ္းေရးရုံး (ေနျပည္ေတာ္)', 'Mile 202, Yangon-Mandalay Expressway', 'ရန္ကုန္-မနၲေလး အျမန္လမ္း၊ မိုင္ ၂၀၂', '067-3404001,067-3404002', '3', '3', 32);
INSERT INTO tbl_emergency VALUES('Expressway Maintenance Office (Mandalay)', 'အျမန္လမ္း ျပုျပင္ထိန္းသိမ္းေရးရုံး (မနၲေလး)', 'Mile 366 toll gate, Yangon-Mandalay Expressway', 'ရန္ကုန္-မနၲေလး အျမန္လမ္း၊ မိုင္ ၃၆၆ လမ္းေျကးဂိတ္', '02-4304001', '3', '3', 33);
-- useful numbers: list 0 trunk codes (city, code), 1 IDD codes (country, code), 2 complaint lines, 3 weather
CREATE TABLE tbl_useful_number(name_en text, name_mm text, phone text, list text, _id integer PRIMARY KEY);
INSERT INTO tbl_useful_number VALUES('Yangon', 'ရန္ကုန္', '01', '0', 1);
INSERT INTO tbl_useful_number VALUES('Mandalay', 'မနၲေလး', '02', '0', 2);
INSERT INTO tbl_useful_number VALUES('Nay Pyi Taw', 'ေနျပည္ေတာ္', '067', '0', 3);
INSERT INTO tbl_useful_number VALUES('Bago', 'ပဲခူး', '052', '0', 4);
INSERT INTO tbl_useful_number VALUES('Mawlamyine', 'ေမာ္လျမိုင္', '057', '0', 5);
INSERT INTO tbl_useful_number VALUES('Taunggyi', 'ေတာင္ျကီး', '081', '0', 6);
INSERT INTO tbl_useful_number VALUES('Thailand', 'ထိုင္း', '66', '1', 7);
INSERT INTO tbl_useful_number VALUES('Singapore', 'စင္ကာပူ', '65', '1', 8);
INSERT INTO tbl_useful_number VALUES('China', 'တရုတ္', '86', '1', 9);
INSERT INTO tbl_useful_number VALUES('Japan', 'ဂ်ပန္', '81', '1', 10);
INSERT INTO tbl_useful_number VALUES('Malaysia', 'မေလးရွား', '60', '1', 11);
INSERT INTO tbl_useful_number VALUES('USA', 'အေမရိကန္', '1', '1', 12);
INSERT INTO tbl_useful_number VALUES('Electricity complaints (YESB)', 'ရန္ကုန္လ်ွပ္စစ္ဓာတ္အားေပးေရး တိုင္ျကားရန္', '01-2305001', '2', 13);
INSERT INTO tbl_useful_number VALUES('Water supply complaints (YCDC)', 'ရန္ကုန္ျမို့ေတာ္ စည္ပင္သာယာ ေရေပးေဝေရး တိုင္ျကားရန္', '01-2305002', '2', 14);
INSERT INTO tbl_useful_number VALUES('Telephone and internet complaints', 'တယ္လီဖုန္းနွင့္ အင္တာနက္ တိုင္ျကားရန္', '01-2305003', '2', 15);
INSERT INTO tbl_useful_number VALUES('Consumer protection', 'စားသုံးသူ အကာအကြယ္ေပးေရး', '01-2305004', '2', 16);
INSERT INTO tbl_useful_number VALUES('Electricity complaints (Mandalay)', 'မနၲေလး လ်ွပ္စစ္ တိုင္ျကားရန္', '02-4305001', '2', 17);
INSERT INTO tbl_useful_number VALUES('Department of Meteorology and Hydrology (Yangon)', 'မိုးေလဝသနွင့္ ဇလေဗဒ ဦးစီးဌာန (ရန္ကုန္)', '01-2306001', '3', 18);
INSERT INTO tbl_useful_number VALUES('Department of Meteorology and Hydrology (Nay Pyi Taw)', 'မိုးေလဝသနွင့္ ဇလေဗဒ ဦးစီးဌာန (ေနျပည္ေတာ္)', '067-3406001', '3', 19);
INSERT INTO tbl_useful_number VALUES('Mandalay Weather Office', 'မနၲေလး မိုးေလဝသရုံး', '02-4306001', '3', 20);
INSERT INTO tbl_useful_number VALUES('Yangon Airport Weather Office', 'ရန္ကုန္ ေလဆိပ္ မိုးေလဝသရုံး', '01-2306002', '3', 21);
-- when the directory data was made and until when it is valid, epoch ms (2026-12-01 and 2027-12-01, 00:00 UTC)
CREATE TABLE tbl_data_info(data_date text, expire_date text);
INSERT INTO tbl_data_info VALUES('1796083200000', '1827619200000');
-- sponsors: the business (tbl_business _id) that a main category shows in a sub-category of it, kind '0' on its
-- banner (the "around me" map), kind '1' as its free-call sponsor
CREATE TABLE tbl_sponsor(category_id text, business_id text, subcategory_id text, kind text, _id integer PRIMARY KEY);
INSERT INTO tbl_sponsor VALUES('1', '2', '2', '0', 1);
INSERT INTO tbl_sponsor VALUES('2', '3', '3', '0', 2);
INSERT INTO tbl_sponsor VALUES('3', '4', '4', '0', 3);
INSERT INTO tbl_sponsor VALUES('2', '10', '3', '1', 4);
-- sponsored businesses of a sub-category: kind '2' opens its list through the business's splash screen (drawable
-- icon_3_<line no>), '3' heads its list as a card, '4' tops its list
INSERT INTO tbl_sponsor VALUES('2', '3', '3', '2', 5);
INSERT INTO tbl_sponsor VALUES('2', '3', '3', '3', 6);
INSERT INTO tbl_sponsor VALUES('2', '10', '3', '4', 7);
INSERT INTO tbl_sponsor VALUES('3', '6', '5', '3', 8);
INSERT INTO tbl_sponsor VALUES('3', '5', '5', '4', 9);
-- a city's shortcuts (icons over its categories, [8] icon code): each opens its sub-categories (tbl_shortcut_item),
-- one straight away; [10] the shortcut whose main category [11] heads the list
CREATE TABLE tbl_shortcut(name_en text, name_mm text, name_cn text, name_tw text, note_en text, note_mm text,
  search_en text, search_mm text, icon text, city_id text, rep_id text, category_id text, _id integer PRIMARY KEY);
INSERT INTO tbl_shortcut VALUES('Hospitals', 'ေဆးရုံမ်ား', '医院', '醫院', '', '', 'hospitals', 'ေဆးရုံမ်ား', '31', '1', '1', '1', 1);
INSERT INTO tbl_shortcut VALUES('Banks', 'ဘဏ္မ်ား', '银行', '銀行', '', '', 'banks', 'ဘဏ္မ်ား', '32', '1', '2', '2', 2);
INSERT INTO tbl_shortcut VALUES('Myanmar Food', 'ျမန္မာအစားအစာ', '缅甸菜', '緬甸菜', '', '', 'myanmar food', 'ျမန္မာအစားအစာ', '33', '1', '3', '3', 3);
CREATE TABLE tbl_shortcut_item(shortcut_id text, subcategory_id text, _id integer PRIMARY KEY);
INSERT INTO tbl_shortcut_item VALUES('1', '1', 1);
INSERT INTO tbl_shortcut_item VALUES('1', '2', 2);
INSERT INTO tbl_shortcut_item VALUES('2', '3', 3);
INSERT INTO tbl_shortcut_item VALUES('3', '5', 4);
-- township roads and buildings: [0],[1] names (English, Myanmar), [2] township id, the last column the row id
CREATE TABLE tbl_road(name_en text, name_mm text, township_id text, _id integer PRIMARY KEY);
INSERT INTO tbl_road VALUES('Pyay Road', 'ျပည္လမ္း', '2', 1);
INSERT INTO tbl_road VALUES('U Wisara Road', 'ဦးဝိသာရလမ္း', '2', 2);
INSERT INTO tbl_road VALUES('Dhammazedi Road', 'ဓမၼေစတီလမ္း', '3', 3);
INSERT INTO tbl_road VALUES('Sule Pagoda Road', 'ဆူးေလဘုရားလမ္း', '4', 4);
INSERT INTO tbl_road VALUES('37th Street', '၃၇ လမ္း', '4', 5);
INSERT INTO tbl_road VALUES('Bogyoke Aung San Road', 'ဗိုလ္ခ်ဳပ္ေအာင္ဆန္းလမ္း', '1', 6);
CREATE TABLE tbl_building(name_en text, name_mm text, township_id text, _id integer PRIMARY KEY);
INSERT INTO tbl_building VALUES('Junction Square', 'ဂ်ံက္ရွင္စကြဲ', '2', 1);
INSERT INTO tbl_building VALUES('Sule Square', 'ဆူးေလစကြဲ', '4', 2);
-- the businesses (tbl_business _id) on a road or in a building ('' where not)
CREATE TABLE tbl_township_business(business_id text, road_id text, building_id text, _id integer PRIMARY KEY);
INSERT INTO tbl_township_business VALUES('3', '1', '', 1);
INSERT INTO tbl_township_business VALUES('10', '2', '', 2);
INSERT INTO tbl_township_business VALUES('6', '3', '', 3);
INSERT INTO tbl_township_business VALUES('4', '4', '', 4);
INSERT INTO tbl_township_business VALUES('8', '5', '', 5);
INSERT INTO tbl_township_business VALUES('1', '6', '', 6);
INSERT INTO tbl_township_business VALUES('10', '', '1', 7);
INSERT INTO tbl_township_business VALUES('4', '', '2', 8);
