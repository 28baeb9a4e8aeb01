package app.ui;

import android.os.Message;

import java.util.TimerTask;

import net.syribex.android.bridge.SplashScreen;

// Polls the splash screen and signals its handler once the wait ends or times out.
public final class SplashTimerTask extends TimerTask {

	public final SplashScreen screen;

	public SplashTimerTask(SplashScreen splash) {
		this.screen = splash;
	}

	@Override
	public final void run() {
		// Fires once the wait ends or 15 s have passed. Message 0 means normal and 1 means back
		// was pressed.
		if (System.currentTimeMillis() - screen.startTime >= 15000L || !screen.waiting) {
			if (!screen.backPressed) {
				Message msg = new Message();
				msg.what = 0;
				screen.handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = 1;
				screen.handler.sendMessage(msg);
			}
			// Cancelling both stops further runs, so only one message is ever sent.
			screen.timer.cancel();
			super.cancel();
		}
	}
}
