/*
 * Holds a city record and reads cities through the app's content provider: one lookup by Baidu
 * code, a list of grade-1 cities, and a recent-cities list ordered newest first. Each reader
 * copies cursor columns by position into the fields, and the two list readers also derive an
 * uppercase, toneless pinyin string from each name. updateRecentCity scans the recent table oldest
 * first, deletes the row with the same area code or, failing that, the oldest row once three or
 * more exist, then inserts the city stamped with the current time.
 */
package com.sydanix.mobilehealth.widget.city;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sydanix.mobilehealth.data.provider.AppDatas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class City implements Serializable {

    private static final long serialVersionUID = -7005890131130748774L;

    /**
     * Readers fetch columns by index, so this order fixes the mapping: 1 name, 2 code, 3 bd_code,
     * 4 grade, 5 p_code.
     */
    private static final String[] CITY_PROJECTION = new String[] {
        "_id",
        "name",
        "code",
        "bd_code",
        "grade",
        "p_code"
    };
    
    /**
     * Index 0 is the row id used to build delete URIs, 1 is the name and 2 the area code.
     */
    private static final String[] CITY_RECENT_PROJECTION = new String[] {
        "_id",
        "name",
        "code",
    };

    // 城市名字
    private String name;

    // 地区代码
    private String areaCode;

    // 百度代码
    private String bdCode;

    // 城市级别
    private int grade;

    // 父级城市代码
    private String pCode;

    // 拼音
    private String pinyi;

    public City(String name, String pinyi, String areaCode) {
        super();
        this.name = name;
        this.pinyi = pinyi;
        this.areaCode = areaCode;
    }

    public City(String name, String pinyi) {
        super();
        this.name = name;
        this.pinyi = pinyi;
    }

    public City() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPinyi() {
        return pinyi;
    }

    public void setPinyi(String pinyi) {
        this.pinyi = pinyi;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getBdCode() {
        return bdCode;
    }

    public int getGrade() {
        return grade;
    }

    public String getpCode() {
        return pCode;
    }

    /**
     * Shared by every getPingYin call and configured once in the static block below; changing it
     * changes all conversions.
     */
    static HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
    static {
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);// 输出大写
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE); // 不带声调
        // WITH_V writes the ü vowel as the letter v.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Returns the first row whose bd_code matches, or null when there is none; unlike the list
     * readers it leaves the pinyin unset.
     */
    public static City getCity(Context context, String baiduCityCode) {
        City city = null;
        String selection = "bd_code=?";
        String[] selectionArgs = new String[] {
            baiduCityCode
        };
        Cursor cursor = context.getContentResolver().query(AppDatas.CONTENT_CITY_URI, CITY_PROJECTION, selection,
                selectionArgs, null);

        if (cursor.moveToFirst()) {
            city = new City();
            city.name = cursor.getString(1);
            city.areaCode = cursor.getString(2);
            city.bdCode = cursor.getString(3);
            city.grade = cursor.getInt(4);
            city.pCode = cursor.getString(5);
        }

        cursor.close();

        return city;
    }

    /**
     * 返回所有市级城市
     * 
     * @param context
     * @return
     */
    public static List<City> getAllCitys(Context context) {
        List<City> citys = new ArrayList<City>();
        // Only rows whose grade column equals 1 are returned; the argument is bound as the string
        // "1".
        String selection = "grade=?";
        String[] selectionArgs = new String[] {
            "1"
        };

        Cursor cursor = context.getContentResolver().query(AppDatas.CONTENT_CITY_URI, CITY_PROJECTION, selection,
                selectionArgs, null);

        while (cursor.moveToNext()) {
            City city = new City();
            city.name = cursor.getString(1);
            city.areaCode = cursor.getString(2);
            city.bdCode = cursor.getString(3);
            city.grade = cursor.getInt(4);
            city.pCode = cursor.getString(5);
            city.pinyi = getPingYin(city.name);
            citys.add(city);
        }

        cursor.close();

        return citys;
    }
    
    /**
     * 取得最近使用的城市
     * 
     * @param context
     * @return
     */
    public static List<City> getRecentCity(Context context) {
        List<City> citys = new ArrayList<City>();
        // Newest first, by the create_time that updateRecentCity writes.
        String sortOrder = "create_time desc";

        Cursor cursor = context.getContentResolver().query(AppDatas.CONTENT_CITY_RECENT_URI, CITY_RECENT_PROJECTION, 
                null, null, sortOrder);

        while (cursor.moveToNext()) {
            City city = new City();
            city.name = cursor.getString(1);
            city.areaCode = cursor.getString(2);
            city.pinyi = getPingYin(city.name);
            citys.add(city);
        }

        cursor.close();

        return citys;
    }
    
    /**
     * 更新最近访问的城市
     * @param context
     * @param city
     */
    public static void updateRecentCity(Context context, City city){
     // 先判断是否存在该项
        Uri tempUri = null;
        // Oldest first, so that after the scan moveToFirst lands on the entry to evict.
        String sortOrder = "create_time asc";
        Cursor cursor = context.getContentResolver().query(AppDatas.CONTENT_CITY_RECENT_URI, CITY_RECENT_PROJECTION,
                null, null, sortOrder);
        while (cursor.moveToNext()) {
            String areaCode = cursor.getString(2);
            // The passed city must carry an area code, since the match is made on it.
            if (city.getAreaCode().equals(areaCode)) {
                int id = cursor.getInt(0);
                tempUri = ContentUris.withAppendedId(AppDatas.CONTENT_CITY_RECENT_URI, id);
                break;
            }
        }
        // 如果不存在最近列表，且最近访问的城市数已经达到3，则删除创建时间最早的那一个
        if (tempUri == null && cursor.getCount() >= 3) {
            cursor.moveToFirst();
            int id = cursor.getInt(0);
            tempUri = ContentUris.withAppendedId(AppDatas.CONTENT_CITY_RECENT_URI, id);
        }
        // Closed before the delete and insert so the cursor is not held open while the table
        // changes.
        cursor.close();
        // 删除被替换项
        if (tempUri != null) {
            context.getContentResolver().delete(tempUri, null, null);
        }
        // 添加城市到最近访问
        ContentValues values = new ContentValues();
        values.put("code", city.getAreaCode());
        // Epoch milliseconds; both the newest-first and oldest-first orderings rely on this value.
        values.put("create_time", System.currentTimeMillis());
        values.put("name", city.getName());
        context.getContentResolver().insert(AppDatas.CONTENT_CITY_RECENT_URI, values);
    }

    /**
     * Converts each character in the range U+4E00 to U+9FA5 to its pinyin, keeps other characters,
     * and returns the concatenation; for example 北京 becomes BEIJING.
     */
    private static String getPingYin(String inputString) {

        char[] input = inputString.trim().toCharArray();
        String output = "";
        try {
            for (int i = 0; i < input.length; i++) {
                if (java.lang.Character.toString(input[i]).matches("[\\u4E00-\\u9FA5]+")) {
                    // A character with several readings contributes only the first one.
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(input[i], format);

                    output += temp[0];
                } else if ((int) input[i] > 'a' && (int) input[i] < 'z') {
                    output += java.lang.Character.toString(input[i]);
                    // 变为大写
                    output = output.toUpperCase();
                } else {
                    output += java.lang.Character.toString(input[i]);
                }
            }
        } catch (Exception e) {
        }
        return output;
    }

}
