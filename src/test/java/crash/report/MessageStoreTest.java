/*
 * Tests the local message store in UrlUtils against the signed-in user's database. The received
 * helper saves an incoming text with a given server mid and sort order. The first test builds
 * conversations by calling updateConversation after each save and checks their type, unread
 * counts, latest message, read marking and extra JSON. The second test checks that history comes
 * in pages of twenty, oldest first, before or after an anchor message.
 */
package crash.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

import app.model.Conversation;
import app.model.Message3;
import club.bradelix.dianjian.AppTest;
import club.bradelix.dianjian.base.DYApplication;

/** The message store of the signed-in user's database: conversations, unread counts, history pages. */
public class MessageStoreTest extends AppTest {

    private static Message3 received(long fid, long mid, long sort, String text) {
        Message3 message = new Message3();
        message.mid = mid;
        message.fid = fid;
        message.direction = 1;
        message.type = -127;
        message.content = text;
        // The time is sort seconds, so sort 2 gives 2000 ms, the conversation time checked below.
        message.time = new Date(1000 * sort);
        message.sort = sort;
        // saveMessage returns the new row id, which the conversation updates and the history
        // anchors use.
        message.id = UrlUtils.saveMessage(message);
        return message;
    }

    @Test
    public void aConversationIsMadeOnceAndCountsItsUnreadMessages() throws Exception {
        signIn("小明");
        Message3 first = received(7, 1, 1, "在吗");
        // Type 3 is set when the conversation is made; the null type on the next update keeps it,
        // as the check of type 3 below shows.
        UrlUtils.updateConversation(3, 7, first.id, 1);
        Message3 second = received(7, 2, 2, "看到回我");
        UrlUtils.updateConversation(null, 7, second.id, 1);
        // A second conversation with one unread message makes the total unread count 3.
        UrlUtils.updateConversation(1, 8, received(8, 3, 1, "你好").id, 1);
        // Saving a message with an existing mid again stores nothing and returns -1.
        assertEquals(-1, UrlUtils.saveMessage(second));

        Conversation conversation = UrlUtils.loadConversation(7);
        assertEquals(3, conversation.type);
        assertEquals(2, conversation.unreadCount);
        assertEquals("看到回我", conversation.latestMessage.content);
        assertEquals(2000, conversation.time.getTime());
        assertEquals(3, UrlUtils.getUnreadCount());

        // Marking conversation 7 read drops the total from 3 to 1, and both of its rows take
        // status 1.
        UrlUtils.markConversationRead(7);
        assertEquals(1, UrlUtils.getUnreadCount());
        Cursor cursor = DYApplication.database.rawQuery("select count(*) from zy_message where fid = 7 and status = 1", null);
        cursor.moveToFirst();
        assertEquals(2, cursor.getInt(0));
        cursor.close();

        UrlUtils.updateConversation(2, 7, "{\"cid\":5}");
        assertEquals(5, UrlUtils.loadConversation(7).extra.getLong("cid"));
        // A sender with no conversation gives null.
        assertNull(UrlUtils.loadConversation(9));
    }

    @Test
    public void historyComesInPagesOfTwentyInSortOrder() throws Exception {
        signIn("小明");
        // Saving in reverse order shows that pages follow sort, not insertion order.
        for (int sort = 25; sort >= 1; sort--) received(7, 100 + sort, sort, "第" + sort + "条");
        // No anchor gives the newest 20, oldest first: sorts 6 to 25.
        ArrayList<Message3> newest = UrlUtils.loadMessages(7, null, false);
        assertEquals(20, newest.size());
        assertEquals("第6条", newest.get(0).content);
        assertEquals("第25条", newest.get(19).content);
        // true loads messages older than the anchor (sort 6), leaving sorts 1 to 5.
        ArrayList<Message3> older = UrlUtils.loadMessages(7, newest.get(0).id, true);
        assertEquals(5, older.size());
        assertEquals("第1条", older.get(0).content);
        assertEquals("第5条", older.get(4).content);
        // false loads messages after the anchor (sort 1), up to 20: sorts 2 to 21.
        ArrayList<Message3> after = UrlUtils.loadMessages(7, older.get(0).id, false);
        assertEquals(20, after.size());
        assertEquals("第2条", after.get(0).content);
    }
}
