/*
 * Creates the local SQLite store for chat and related app data: messages, users, conversations,
 * key-value config, friends, post and topic-chat drafts, and broadcasts. The helper passes schema
 * version 1 and has an empty onUpgrade, so the statements in onCreate are the entire schema.
 * SQLiteOpenHelper runs them once, the first time a database with the given name is opened.
 */
package app.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ChatDbHelper extends SQLiteOpenHelper {

	public ChatDbHelper(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public final void onCreate(SQLiteDatabase sdb) {
		// mid is unique but defaults to null. SQLite lets any number of rows hold NULL in a unique
		// column, so messages without an mid can coexist. status starts at -1 until it is set.
		sdb.execSQL("create table zy_message(" + "`id` integer primary key autoincrement," + "`mid` integer unique default null," + "`client_seq` integer default 0," + "`fid` integer default 0," + "`direction` integer not null," + "`type` integer not null," + "`content` text default null," + "`time` integer not null," + "`sort` integer default 0," + "`status` integer not null default -1," + "`conType` integer not null default 0," + "`extra` text default null" + ")");
		// These three indexes back lookups and ordering by fid, client_seq and sort on the message
		// table.
		sdb.execSQL("create index index_fid on zy_message(fid)");
		sdb.execSQL("create index index_client_seq on zy_message(client_seq)");
		sdb.execSQL("create index index_sort on zy_message(sort)");
		sdb.execSQL("create table zy_users(" + "uid integer primary key," + "nickname text not null," + "avatar text," + "gender integer," + "birthday integer," + "slogan text," + "albums text," + "video text," + "voice text," + "canFriend integer," + "canStrangerTalk integer," + "certification integer" + ")");
		sdb.execSQL("create table zy_conversation(" + "cid integer primary key," + "`type` integer not null default 0," + "sort integer not null default 0," + "`mid` integer," + "unreadCount integer not null default 0," + "extra text default null," + "time integer not null" + ")");
		sdb.execSQL("create table zy_config(name text primary key,val text default '')");
		sdb.execSQL("create table zy_friends(uid integer primary key,time integer,extra text)");
		sdb.execSQL("create table zy_post_draft(" + "id integer primary key," + "type integer," + "content text," + "time integer," + "status integer default 0" + ")");
		sdb.execSQL("create table zy_topic_chat_draft(" + "id integer primary key," + "content text," + "time integer," + "status integer default 0" + ")");
		sdb.execSQL("create table zy_broadcast(" + "bid integer primary key," + "aid integer default 0," + "poster text," + "path text default null," + "status integer default 0," + "ignorable integer" + ")");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
