/*
 * Runs with the Microphone shadow and native graphics. A chat from Kai is opened and unlocked, the
 * mic button is held until the recorder counts two seconds and then released, and the received
 * voice message must carry exactly the microphone's sound. A second press slid left stops the
 * recording without sending, and a later text must arrive straight after the first voice message.
 */
package hamburg.appbase.datingmessenger;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import hamburg.appbase.datingmessenger.model.Message;
import hamburg.appbase.lib.audio.AudioRecorder;

/** A voice message: the microphone is Robolectric's MediaRecorder with a sound. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRecordingTest extends ChatScreens {

    @Test
    @Config(shadows = Microphone.class)
    public void sendsHeldRecordingAndCancelsSlidOne() throws Exception {
        Supplier<List<Message>> received = chatFrom("Kai", "Sag was", 2);
        View mic = activity.findViewById(R.id.chatSendAndMic);
        buyPremium(mic.getRootView());
        press(mic, MotionEvent.ACTION_DOWN, 0);
        waitFor("two seconds of speech", () -> AudioRecorder.INSTANCE.elapsedSeconds() >= 2);
        press(mic, MotionEvent.ACTION_UP, 0);
        // Index 0 is the latest message received; type 2 marks the voice message.
        Message audio = when(received, m -> m.get(0).type == 2).get(0);
        assertArrayEquals(Microphone.sound(), download(audio.audioUrl));

        press(mic, MotionEvent.ACTION_DOWN, 0);
        // A move of 200 pixels to the left before the release cancels the recording.
        press(mic, MotionEvent.ACTION_MOVE, -200);   // slid far to the left
        press(mic, MotionEvent.ACTION_UP, -200);
        assertFalse(AudioRecorder.INSTANCE.isRecording());
        type(mic.getRootView(), R.id.messageInput, "Doch nicht");
        // With text in the input, the same press sends it instead of recording.
        press(mic, MotionEvent.ACTION_DOWN, 0);
        // The text at index 0 with the first recording at index 1 means the cancelled one was
        // never sent.
        assertEquals(audio.messageId, when(received, m -> m.get(0).type == 0).get(1).messageId);   // nothing between
    }
}
