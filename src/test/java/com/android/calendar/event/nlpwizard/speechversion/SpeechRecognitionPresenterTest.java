/*
 * Feeds recognised speech text and recogniser error strings to SpeechRecognitionPresenter and
 * checks the messages it sends to the handler it was given. The view does nothing, so every
 * assertion rests on the recorded messages: their what codes and, for a parsed phrase, the
 * EventDraft carried as obj. Messages may be posted from other threads, so the tests idle the main
 * looper before reading them.
 */
package com.android.calendar.event.nlpwizard.speechversion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.calendar.event.nlpwizard.model.EventDraft;
import com.velberia.calendar.testing.StubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionPresenterTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Copies are kept rather than the dispatched Messages, because the Looper recycles a message
     * once handleMessage returns.
     */
    private final List<Message> messages = new ArrayList<Message>();
    private SpeechRecognitionPresenter presenter;

    @Before
    public void presenterWithAView() {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                messages.add(copy);
            }
        };
        // A view that does nothing: the tests look only at the messages.
        SpeechContract.SpeechView view = new SpeechContract.SpeechView() {
            public void showHint() {
            }

            public void setCancelMode(boolean show) {
            }

            public void resetView() {
            }

            public void dismiss() {
            }
        };
        presenter = new SpeechRecognitionPresenter(RuntimeEnvironment.getApplication(), view, handler);
    }

    @Test
    public void workdaysRepeatMondayToFriday() throws Exception {
        // A working-days phrase; a single draft message is expected back.
        presenter.onResult("每个工作日早上九点站会", true);
        Message draft = waitForMessage();
        assertEquals(3, draft.what);
        assertEquals("站会", ((EventDraft) draft.obj).getTitle());
        // Every working day becomes a weekly rule on Monday to Friday, and the time words are left
        // out of the title.
        assertEquals("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR", ((EventDraft) draft.obj).getRrule());
    }

    @Test
    public void recognizerErrorsAreToldApart() throws Exception {
        // Punctuation-only text and then three errors; a single idle afterwards delivers
        // everything posted to the main looper.
        presenter.onResult("。", true);
        presenter.onError("录音失败 (错误码:20006)");
        presenter.onError("没有检测到说话 (错误码:10118)");
        presenter.onError("网络连接超时 (错误码:20002)");
        shadowOf(Looper.getMainLooper()).idle();
        // The what codes in the order received: four inputs give four messages, two of them with
        // the same code.
        assertEquals("[4, 9, 4, 5]", whats());
    }

    private Message waitForMessage() throws InterruptedException {
        // Waits up to 200 times 25 ms for the first message; if none comes, get(0) throws
        // IndexOutOfBoundsException and the test fails.
        for (int i = 0; i < 200 && messages.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return messages.get(0);
    }

    private String whats() {
        List<Integer> whats = new ArrayList<Integer>();
        for (Message m : messages) {
            whats.add(m.what);
        }
        return whats.toString();
    }
}
