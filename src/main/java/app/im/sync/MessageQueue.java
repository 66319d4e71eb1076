/*
 * Holds process-wide state for outgoing messages: a deque of send tasks, a map of messages
 * awaiting confirmation keyed by clientSeq, and a queue that feeds retries. loadUnsent restores
 * unsent database rows into the map and the retry queue. enqueue adds a task and, when a message
 * is given, uses the map to drop duplicates.
 */
package app.im.sync;

import app.model.Message3;

import crash.report.UrlUtils;

import app.im.packet.MessageContent;

import android.database.Cursor;

import club.bradelix.dianjian.base.DYApplication;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

public final class MessageQueue {
	public static final LinkedBlockingDeque<MessageContent> taskQueue = new LinkedBlockingDeque<MessageContent>();
	public static final ConcurrentHashMap<Long, Message3> pendingMessages = new ConcurrentHashMap<Long, Message3>();
	public static final LinkedBlockingQueue<Message3> retryQueue = new LinkedBlockingQueue<Message3>();

	public static void loadUnsent() {
		ArrayList<Message3> unsentList = new ArrayList<Message3>();
		// 用户发出但尚未发送成功的消息
		Cursor cursor = DYApplication.database.rawQuery(
				"select * from zy_message where direction = 2 "
						+ "and status = -1 order by id asc",
				new String[0]);
		// Rows are collected in ascending id order, which is also the order they reach retryQueue.
		if (cursor.moveToFirst()) {
			do {
				unsentList.add(UrlUtils.messageFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		for (Message3 msg : unsentList) {
			// A later row with the same clientSeq replaces the earlier map entry, yet both rows
			// are added to retryQueue.
			pendingMessages.put(msg.clientSeq, msg);
			// 把消息入队重试
			retryQueue.add(msg);
		}
	}

	public static void enqueue(MessageContent task, boolean first,
							   Message3 msg) {
		boolean record = true;
		// With a null msg the task is always queued, with no tracking and no retry entry.
		if (msg != null) {
			Message3 previous = pendingMessages.putIfAbsent(
					msg.clientSeq, msg);
			// 已经在队列里，不需要重复记录
			record = previous == null;
			if (record) {
				// 为这个消息提供重试发送能力
				retryQueue.add(msg);
			}
		}
		if (record) {
			// first puts the task at the head, ahead of every task already waiting.
			if (first) {
				taskQueue.addFirst(task);
			} else {
				taskQueue.addLast(task);
			}
		}
	}
}
