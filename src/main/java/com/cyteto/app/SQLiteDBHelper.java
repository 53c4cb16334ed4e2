/*
 * Defines the app's local SQLite database: nine tables whose names and column-name arrays are
 * public constants for queries, created and seeded with fixed initial rows when the file is first
 * opened. getInstance hands out one shared helper built from the first context it receives, and
 * the constructor is also public. SQLiteOpenHelper calls onCreate when the file has no schema yet,
 * and it calls onUpgrade when DB_VERSION is higher than the stored version. onUpgrade then drops
 * the seeded tables and reruns onCreate.
 */
package com.cyteto.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteDBHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open of an existing file,
	 * which drops and reseeds seven tables.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "app_manasys.db";
	/**
	 * Set on the first getInstance call; later calls return the same object and ignore their
	 * context argument.
	 */
	private static SQLiteDBHelper instance = null;
	
	public static final String DB_TABLE = "tblAppManasys";
	public static final String DB_TABLE_STAMP_TABLE = "tblAppManasysStampTable";
	public static final String DB_TABLE_STAMP_POINT = "tblAppManasysStampPoint";
	public static final String DB_TABLE_USER = "tblAppManasysUser";
	public static final String DB_TABLE_MEMO = "tblAppManasysMemo";
	public static final String DB_TABLE_CARD = "tblAppManasysCard";
	public static final String DB_TABLE_ATTRIBUTE_LIST = "tblAppManasysAttributeList";
	public static final String DB_TABLE_ATTRIBUTE_SELECT_OPTION = "tblAppManasysAttributeSelectOption";
	public static final String DB_TABLE_CUSTOMER_INFO = "tblAppManasysCustomerInfo";
 	/**
 	 * Each array lists its table's columns in the same order as the matching create statement in
 	 * onCreate, so it can be passed directly as a query projection.
 	 */
 	public static final String[] COLUMN_LIST = {"_id", "type", "post_id", "post_title", "post_content", "post_use", "post_slug", "post_image", "post_date", "start", "end", "list_title", "repletion"};
	public static final String[] COLUMN_LIST_STAMP_TABLE = {"_id", "stamp_no", "table_row", "table_column", "get_flag", "use_flag", "use_display", "shop_no", "register_date"};
	public static final String[] COLUMN_LIST_STAMP_POINT = {"_id", "stamp_point", "register_date"};
	public static final String[] COLUMN_LIST_USER = {"_id", "device_token", "register_date"};
	public static final String[] COLUMN_LIST_MEMO = {"_id", "memo_date", "memo_time"};
	public static final String[] COLUMN_LIST_CARD = {"_id", "card_name", "card_img_path"};
	public static final String[] COLUMN_LIST_ATTRIBUTE_LIST = {"_id", "attribute_base_id", "attribute_type", "attribute_key", "attribute_name"};
	public static final String[] COLUMN_LIST_ATTRIBUTE_SELECT_OPTION = {"_id", "attribute_key", "option_value", "option_name"};
	public static final String[] COLUMN_LIST_CUSTOMER_INFO = {"_id", "attribute_key", "attribute_value", "attribute_type", "attribute_name"};
	
	public static SQLiteDBHelper getInstance(Context context) {
		if(instance == null) {
			instance = new SQLiteDBHelper(context);
		}

		return instance;
	}

	/**
	 * Public, so callers can also build separate helpers on the same file instead of using the
	 * shared instance.
	 */
	public SQLiteDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only _id and type have non-text types; every other column, including the date columns,
		// is text, so comparing dates in SQL compares strings.
		db.execSQL("create table if not exists " + DB_TABLE + "("
				+ "_id integer primary key autoincrement, "
				+ "type integer, "
				+ "post_id text, "
				+ "post_title text, "
				+ "post_content text, "
				+ "post_use text, "
				+ "post_slug text, "
				+ "post_image text, "
				+ "post_date text, "
				+ "start text, "
				+ "end text, "
				+ "list_title text, "
				+ "repletion text"
				+ ")");

		// The quoted '0' in the integer type column is stored as the number 0 through SQLite type
		// affinity. The five rows cover types 0, 1, 2 and 5, and the two type 1 rows differ only
		// in post_id and post_slug.
		db.execSQL("insert into " + DB_TABLE + "(type, post_id, post_title, post_content, post_use, post_slug, post_image, post_date, start, end, list_title, repletion) values "
				+ "('0', '0', '件名', '内容', '使用条件','coupon-1', 'http://hoge.com/hoge.jpg', '2014.08.25', '2014.09.01', '2014.10.31', 'リストタイトル', 'クーポン補足');");
		db.execSQL("insert into " + DB_TABLE + "(type, post_id, post_title, post_content, post_use, post_slug, post_image, post_date, start, end, list_title, repletion) values "
				+ "('1', '0', '件名', '内容', '使用条件','topics-1', 'http://hoge.com/hoge.jpg', '2014.08.25', '2014.09.01', '2014.10.31', '', '');");
		db.execSQL("insert into " + DB_TABLE + "(type, post_id, post_title, post_content, post_use, post_slug, post_image, post_date, start, end, list_title, repletion) values "
				+ "('2', '0', '件名', '内容', '使用条件','m-img'   , 'http://hoge.com/hoge.jpg', '2014.08.25', '2014.09.01', '2014.10.31', '', '');");
		db.execSQL("insert into " + DB_TABLE + "(type, post_id, post_title, post_content, post_use, post_slug, post_image, post_date, start, end, list_title, repletion) values "
				+ "('5', '0', '件名', '内容', '使用条件','customer', 'http://hoge.com/hoge.jpg', '2014.08.25', '2014.09.01', '2014.10.31', '', '');");
		db.execSQL("insert into " + DB_TABLE + "(type, post_id, post_title, post_content, post_use, post_slug, post_image, post_date, start, end, list_title, repletion) values "
				+ "('1', '1', '件名', '内容', '使用条件','topics-2', 'http://hoge.com/hoge.jpg', '2014.08.25', '2014.09.01', '2014.10.31', '', '');");

		// スタンプカード
		db.execSQL("create table if not exists " + DB_TABLE_STAMP_TABLE + "("
				+ "_id integer primary key autoincrement, "
				+ "stamp_no text, "
				+ "table_row text, "
				+ "table_column text, "
				+ "get_flag text, "
				+ "use_flag text, "
				+ "use_display text, "
				+ "shop_no text, "
				+ "register_date text"
				+ ")");
		
		// One starting stamp row is inserted; its flags, row and column are stored as text such as
		// '1', not as integers.
		db.execSQL("insert into " + DB_TABLE_STAMP_TABLE + "(stamp_no, table_row, table_column, get_flag, use_flag, use_display, shop_no, register_date) values "
				+ "('0', '1', '1', '1', '1', '2/22', '1', '2014.10.31');");
		
		// スタンプポイント
		db.execSQL("create table if not exists " + DB_TABLE_STAMP_POINT + "("
				+ "_id integer primary key autoincrement, "
				+ "stamp_point text, "
				+ "register_date text"
				+ ")");
		
		db.execSQL("insert into " + DB_TABLE_STAMP_POINT + "(stamp_point, register_date) values "
				+ "('1', '2014.10.31');");

		// ユーザID
		db.execSQL("create table if not exists " + DB_TABLE_USER + "("
				+ "_id integer primary key autoincrement, "
				+ "device_token text, "
				+ "register_date text"
				+ ")");

		// A single row is inserted, so the user table is not empty right after creation.
		db.execSQL("insert into " + DB_TABLE_USER + "(device_token, register_date) values ('testuser', '2014.10.31');");

		//メモ
		db.execSQL("create table if not exists " + DB_TABLE_MEMO + "("
					+ "_id integer primary key autoincrement, "
					+ "memo_date text, "
					+ "memo_time text"
					+ ")");

		//カード

		db.execSQL("create table if not exists " + DB_TABLE_CARD + "("
				+ "_id integer primary key autoincrement, "
				+ "card_name text, "
				+ "card_img_path text"
				+ ")");

		//個人情報属性リスト
		db.execSQL("create table if not exists " + DB_TABLE_ATTRIBUTE_LIST + "("
				+ "_id integer primary key autoincrement, "
				+ "attribute_base_id text, "
				+ "attribute_type text, "
				+ "attribute_key text, "
				+ "attribute_name text"
				+ ")");
		
		// The attribute_key 'test_prm' here matches the seed rows of the select option and
		// customer info tables, since attribute_key is the column all three attribute tables
		// share.
		db.execSQL("insert into " + DB_TABLE_ATTRIBUTE_LIST + "(attribute_base_id, attribute_type, attribute_key, attribute_name) values ('0', '0', 'test_prm', 'test');");
		
		//個人情報属性セレクトリストオプション
		db.execSQL("create table if not exists " + DB_TABLE_ATTRIBUTE_SELECT_OPTION + "("
				+ "_id integer primary key autoincrement, "
				+ "attribute_key text, "
				+ "option_value text, "
				+ "option_name text"
				+ ")");
		
		db.execSQL("insert into " + DB_TABLE_ATTRIBUTE_SELECT_OPTION + "(attribute_key, option_value, option_name) values ('test_prm', '0', 'test');");
		
		//個人情報属性カスタム
		db.execSQL("create table if not exists " + DB_TABLE_CUSTOMER_INFO + "("
				+ "_id integer primary key autoincrement, "
				+ "attribute_key text, "
				+ "attribute_value text, "
				+ "attribute_type text, "
				+ "attribute_name text"
				+ ")");
		
		db.execSQL("insert into " + DB_TABLE_CUSTOMER_INFO + "(attribute_key, attribute_value, attribute_type, attribute_name) values ('test_prm', '0', '0', 'test');");
		
	}

	/**
	 * Both version arguments are ignored, so every version bump runs the same drop and rebuild;
	 * this runs only after DB_VERSION is raised above the version stored in the file.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		// Every table that onCreate seeds is dropped, so its seed rows are not inserted twice; they
		// are all refilled by MainActivity's sync at launch. The memo and card tables keep their
		// data, and onCreate leaves them in place.
		db.execSQL("drop table if exists " + DB_TABLE);
		db.execSQL("drop table if exists " + DB_TABLE_STAMP_TABLE);
		db.execSQL("drop table if exists " + DB_TABLE_STAMP_POINT);
		db.execSQL("drop table if exists " + DB_TABLE_USER);
		db.execSQL("drop table if exists " + DB_TABLE_ATTRIBUTE_LIST);
		db.execSQL("drop table if exists " + DB_TABLE_ATTRIBUTE_SELECT_OPTION);
		db.execSQL("drop table if exists " + DB_TABLE_CUSTOMER_INFO);
		// Runs on the same db handle inside the transaction that SQLiteOpenHelper opens for the
		// upgrade, so an exception here also rolls back the drops above.
		onCreate(db);
	}

}
