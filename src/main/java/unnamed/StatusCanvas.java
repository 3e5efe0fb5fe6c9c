/*
 * Shows startup and loading status, with behaviour set by mode. Modes 0 and 1 show a status line,
 * a five-dot spinner and an optional cancel, mode 2 shows a percentage bar, and mode 3 shows a
 * result and, once finished, start and close choices. Other code reports progress through
 * setState, addProgress, pendingAction, canAct and result. A thread started by the constructor
 * redraws every 300 ms (1000 ms in mode 2) until state reaches 99, then hands over to the main
 * screen or, in mode 3 with a nonzero result, adds commands and stops. Keys, taps and commands all
 * lead to cancelLoad, goBack or openBrowser.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MIDP启动窗体
 */
public final class StatusCanvas extends BaseScreen implements Runnable,
		CommandListener {

	// 构造
	public StatusCanvas(WebClient client) {
		// Mode 0 is the plain loading screen.
		this(client, 0);
	}

	public StatusCanvas(WebClient client, final int mode) {
		this.client = client;
		this.display = client.display;
		this.mode = (byte) mode;
		this.notified = false;
		this.cancelCommand = new Command(Strings.get(116), Command.CANCEL,
				0);// 取消
		try {
			if (!DeviceProfile.hasPhoneSoftKeys()) {
				this.setFullScreenMode(true);
			}
		} catch (Throwable t) {
		}
		// Rows are the small font height plus 2. If that font is 9 pixels or less, the large
		// system font height plus 1 is used instead: a 9-pixel small font and a 14-pixel large
		// font give 15 rather than 11.
		this.lineHeight = font.getHeight() + 2;
		if (this.font.getHeight() <= 9) {
			this.lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)
					.getHeight() + 1;
		}
		StringUtil.initialize();

		// Only devices with soft keys get a real cancel command. Otherwise paintContent draws its
		// own labels, and handleKey and pointerPressed act on them.
		if (DeviceProfile.hasPhoneSoftKeys() && this.canCancel()) {
			this.addCommand(this.cancelCommand);// 添加command
			this.setCommandListener(this);
		}
		(new Thread(this)).start();
	}

	// 显示通知事件
	protected final void showNotify() {
		// Each mode's action runs once per screen because notified is set afterwards. Push service
		// errors are ignored, but the action still counts as done.
		if (this.mode == 1 && !this.notified)
		{
			Screen.getScreen().load(
					"portal.example", 0, 0,
					Screen.getScreen().getContext(), 6);
			this.notified = true;
		} else if (this.mode == 3 && !this.notified)
		{
			try {
				Screen.getScreen().pushService.select(-1L);
				Screen.getScreen().pushService.update(true,
						false);
			} catch (Exception e) {
			}
			this.notified = true;
		}
		// Forces a full background and image redraw on the next paint.
		this.needsRepaint = true;
	}

	// size改变
	public final void sizeChanged(int width, int height) {
		this.needsRepaint = true;
	}

	// command事件
	public final void commandAction(Command cmd, Displayable displayable) {
		if (this.cancelCommand == cmd)// 取消
		{
			this.cancelLoad();
		} else if (this.startCommand == cmd)
		{
			this.openBrowser();
		} else if (this.closeCommand == cmd)// 关闭（返回）
		{
			this.goBack();
		}
	}

	// 按键事件
	public final void handleKey(int keyCode) {
		// These key codes act as the right soft key. Cancel wins while cancelling is allowed;
		// otherwise a finished mode-3 screen goes back. Key -6 starts the browser only when
		// finished.
		if (keyCode == -7 || keyCode == -22
				|| keyCode == 22
				|| keyCode == 67
				|| keyCode == 68
				|| keyCode == 106
				|| keyCode == -203
				|| keyCode == 112
				|| keyCode == 57346) {
			if (this.canCancel()) {
				this.cancelLoad();
				return;
			}
			if (this.isFinished()) {
				this.goBack();
				return;
			}
		} else if (keyCode == -6 && this.isFinished()) {
			this.openBrowser();
		}
	}

	// 触笔按下事件
	protected final void pointerPressed(int x, int y) {
		// itemY, rightX, leftX and rightLimitX come from the last drawLabel call. Taps in the
		// bottom row right of the right label cancel or close, and taps over the left label start
		// the browser.
		if (x > this.rightX && y > this.itemY) {
			if (this.isFinished()) {
				this.goBack();
			} else if (this.canCancel()) {
				this.cancelLoad();
			}
		}
		if (this.leftX < x && x < this.rightLimitX && y > this.itemY && this.isFinished()) {
			this.openBrowser();
		}
	}

	// 返回（关闭状态栏）
	private void goBack() {
		this.display.setCurrent(Screen.getScreen());
	}

	// 显示主画面并启动
	private void openBrowser() {
		// exitMode is set before launch so the screen starts with it in place.
		Screen screen = Screen.getScreen();
		this.display.setCurrent(screen);
		screen.exitMode = 1;
		screen.launch();
	}

	/**
	 * Marks the action cancelled (-1) and repaints at once so the status line shows the cancel
	 * text. It then cancels the active window's load, if one is running.
	 */
	private void cancelLoad() {
		this.pendingAction = (byte) -1;
		this.serviceRepaints();// 立刻刷新
		ScreenWindow window = null;
		if (WebClient.mainScreen != null) {
			window = WebClient.mainScreen.activeWindow();
		}
		if (window == null) {
			return;
		}
		CacheConfig load = window.loadConfig;
		if (load != null && load.isLoading()) {
			load.cancel(true);
			window.setState(0);
			if (this.mode == 1) {
				this.setState(99);
			}
			// Only mode 0 with a state from 0 to 50 reopens the load. If reopening throws, the
			// screen ends with state 99.
			boolean open = (this.state < 51 && this.state >= 0 && this.mode == 0);
			if (open) {
				try {
					load.open(false);
				} catch (Throwable t) {
					this.setState(99);
				}
			}
		}
	}

	// 绘制按钮，direction为1时靠右，为0时靠左
	private void drawLabel(Painter g, String label, int rgb,
			byte direction) {
		// Right labels end 2 pixels from the edge and record rightX: width 240 and a 40-pixel
		// label give 198. Left labels start at 2 and record leftX and rightLimitX.
		short pos;
		if (direction == 1) {
			this.rightX = pos = (short) (this.width
					- this.font.stringWidth(label) - 2);
		} else {
			pos = 2;
			this.leftX = 2;
		}
		if (direction == 0) {
			this.rightLimitX = (short) (this.leftX + this.font
					.stringWidth(label));
		}
		// The label row is lineHeight + 2 tall at the bottom. An rgb of -1 skips the background
		// fill, so the label is drawn over what is there.
		int labelHeight = this.lineHeight + 2;
		this.itemY = this.height - labelHeight;
		if (rgb != -1) {
			g.setColor(rgb);
			g.fillRect(pos, this.itemY, this.width - pos, labelHeight);
		}
		g.setFont(this.font);
		g.setColor(0x34608D);
		g.drawText(label, pos, this.itemY, Graphics.TOP | Graphics.LEFT);
	}

	// 绘制
	public final void paintContent(Painter g) {
		// Background and images are fully redrawn only when fresh is true: needsRepaint is set, or
		// the device check is false. Otherwise only the status band, labels and spinner are
		// repainted.
		boolean fresh = false;
		this.width = this.getWidth();
		this.height = this.getHeight();
		try {
			if (this.mode == 2) {
				if (!(this.width != this.getWidth()
						|| this.height != this.getHeight() || this.needsRepaint)
						&& DeviceProfile.isNotSonyEricsson()) {
					fresh = false;
				} else {
					fresh = true;
				}
				if (fresh) {
					// Screens at least 200 pixels tall load image "30", others "29".
					if (this.topImage == null) {
						this.topImage = this.height >= 200 ? StringUtil
								.loadImage("30") : StringUtil
								.loadImage("29");
					}
					g.setColor(0x7FB0D9);
					g.fillRect(0, 0, this.width, this.height);
					// Centres the image plus four text rows vertically. spinnerY is left just
					// below the image and reused on frames that are not fresh.
					this.spinnerY = (this.height - (this.topImage
							.getHeight() + (this.lineHeight << 2))) >> 1;
					g.drawImage(this.topImage, (this.width - this.topImage
							.getWidth()) >> 1, this.spinnerY,
							Graphics.TOP | Graphics.LEFT);
					this.spinnerY += this.topImage.getHeight();
					if (DeviceProfile.isNotSonyEricsson()) {
						// Where the device check holds, the image is dropped after each full draw
						// and reloaded on the next one.
						this.topImage = null;
					}
				}
				int barWidth = this.width - 40;
				char[][] lines = StringUtil.wrapText(Strings.get(196), barWidth,
						this.font, -1);
				// Centres the wrapped lines plus three more rows in the space below the image,
				// raised by 10 pixels. y advances before each line is drawn.
				int y = this.spinnerY
						+ ((this.height - this.spinnerY - this.lineHeight
								* (lines.length + 3)) >> 1) - 10;
				g.setFont(this.font);
				g.setColor(0x34608D);
				for (int i = 0; i < lines.length; i++) {
					int textWidth = this.font.charsWidth(lines[i], 0,
							lines[i].length);
					g.drawChars(lines[i], 0, lines[i].length,
							(this.width - textWidth) >> 1,
							y += this.lineHeight);
				}
				g.setColor(0x878787);
				// The bar sits one and a half rows below the text and is clamped to stay 2 pixels
				// above the last row.
				if ((y += this.lineHeight + (this.lineHeight >> 1)) >= this.height
						- this.lineHeight) {
					y = (this.height - this.lineHeight) - 2;
				}
				g.drawRect(20, y, barWidth, this.lineHeight - 2);
				// From 60 to 99 each repaint adds 1%, so the bar keeps moving but never reaches
				// 100 this way. Below 60 only addProgress moves it.
				if (this.percent != 100 && this.percent >= 60) {
					this.percent = Math.min(++this.percent, 99);
				}
				g.setColor(0xE1760B);
				// For example, a 200-pixel bar at 50% fills 200 * 50 / 100 - 3 = 97 pixels.
				g.fillRect(22, y + 2, (barWidth * this.percent / 100) - 3, this.lineHeight - 5);
				g.setColor(0x878787);
				String label = this.percent + "%";
				int fontWidth = this.font.stringWidth(label);
				g.drawTextAligned(label, this.width - fontWidth - 23, y,
						fontWidth, this.lineHeight, 2, 2);
				return;
			}

			// Runs once, on the first mode-0 paint on that device, and starts the main screen's
			// setup from here.
			if (this.mode == 0 && this.firstPaint && DeviceProfile.isSamsungS8000()) {
				StringUtil.reset();
				StringUtil.setActive(true);
				this.firstPaint = false;
				Screen.getScreen().initialize();
			}
			if (!(this.width != this.getWidth()
					|| this.height != this.getHeight() || this.needsRepaint)
					&& DeviceProfile.isNotSonyEricsson()) {
				fresh = false;
			} else {
				fresh = true;
			}
			if (fresh) {
				g.setColor(0x7FB0D9);
				g.fillRect(0, 0, this.width, this.height);
				int withTop = 0;
				// Screens under 220 pixels tall leave out the top image.
				if (this.height < 220) {
					withTop = 0;
				} else {
					withTop = 1;
				}
				if (this.topImage == null) {
					this.topImage = StringUtil.loadImage("30");
				}
				if (this.mainImage == null) {
					this.mainImage = StringUtil.loadImage("29");
				}
				int topHeight = 0;
				if (withTop == 0) {
					topHeight = 0;
				} else {
					topHeight = this.topImage.getHeight();
				}
				int mainHeight = this.mainImage.getHeight();
				int blockHeight = (topHeight + mainHeight + this.lineHeight + 10);
				// For example, height 320, top image 40, main image 60 and lineHeight 16 give
				// blockHeight 126, gap (320 - 126 - 16) / 6 = 29, and a first y of 43 + 29 = 72.
				int gap = (this.height - blockHeight - this.lineHeight) / 6;
				int y = (gap * 3) / 2 + (gap > 10 ? gap : 2);
				if (withTop != 0) {
					g.drawImage(this.topImage, (this.width - this.topImage
							.getWidth()) >> 1, y, Graphics.TOP | Graphics.LEFT);
				}
				y += topHeight + (gap >> 1);
				g.drawImage(this.mainImage, (this.width - this.mainImage
						.getWidth()) >> 1, y, Graphics.TOP | Graphics.LEFT);
				y += mainHeight + gap;
				// The spinner sits lineHeight + gap below statusY. The band cleared each frame is
				// 10 pixels taller, so it covers the text and the spinner.
				this.statusY = y;
				this.barHeight = this.lineHeight + gap;
				this.spinnerY = y + this.barHeight;
				this.barHeight += 10;
				if (this.canCancel()) {
					this.drawLabel(g, Strings.get(116), -1,
							(byte) 1);
				}
				if (DeviceProfile.isNotSonyEricsson()) {
					this.topImage = (null);
					this.mainImage = (null);
				}
				this.needsRepaint = false;
			}
			// The close label is drawn with a background fill, so it paints over the cancel label
			// drawn at the same right edge.
			if (this.isFinished()) {
				this.drawLabel(g, Strings.get(211), -1,
						(byte) 0);
				this.drawLabel(g, Strings.get(8), 0x7FB0D9,
						(byte) 1);
			}
			g.setColor(0x7FB0D9);
			g.fillRect(0, this.statusY, this.width, this.barHeight);
			// Read once so one frame's text uses a single pair of values even if setState runs at
			// the same time.
			int shownState = this.state;
			int shownAction = this.pendingAction;
			String label;
			// Mode 3 shows the result text only at state 99 with a nonzero result; otherwise it
			// shows the waiting text.
			if (this.mode == 3) {
				String s = null;
				if (shownState != 99) {
					s = Strings.get(209);
				} else if (this.result != 0) {
					s = Strings.get(210);
				} else {
					s = Strings.get(209);
				}
				label = s;
			} else {
				// Mode 0 begins with one of two texts chosen by canAct, and modes 1 and 2 begin
				// empty.
				String action = this.mode == 0 ? (this.canAct ? Strings
						.get(184)
						: Strings.get(194))
						: "";
				// A cancelled action (-1) replaces the whole line rather than adding to it.
				if (shownAction == -1) {
					action = Strings.get(191);
				} else {
					switch (shownState) {
					case 1:
						action += Strings.get(185);
						break;
					case 2:
						action += Strings.get(186);
						break;
					case 3:
						action += Strings.get(187);
						break;
					case 50:
						action += Strings.get(188);
						break;
					case 51:
						action += Strings.get(189);
						break;
					case 20:
					case 21:
					case 22:
					case 23:
						// States 20 to 23 are attempts 1 to 4; for example, state 22 shows attempt
						// 3.
						int attempt = (shownState - 19);
						action += Strings.get(192)
								+ "["
								+ Strings.get(197)
								+ attempt
								+ Strings.get(198) + "]";
						break;
					case 99:
						action += (this.mode == 1) ? Strings.get(195)
								: Strings.get(190);
						break;
					default:
						break;
					}
				}
				label = action;
			}
			g.setFont(this.font);
			g.setColor(0x34608D);
			g.drawText(label, (this.width - this.font
					.stringWidth(label)) >> 1, this.statusY,
					Graphics.TOP | Graphics.LEFT);
			// Loaded on first use and dropped by releaseResources.
			if (this.spinnerFrames == null) {
				this.spinnerFrames = (new Image[2]);
				this.spinnerFrames[0] = StringUtil.loadImage("31");
				this.spinnerFrames[1] = StringUtil.loadImage("32");
			}
			// Five dots 15 pixels apart are centred in a 70-pixel span, and the dot at frameIndex
			// uses the second image.
			int x = (this.width - 70) >> 1;
			for (int i = 0; i < 5; i++) {
				if (i == this.frameIndex) {
					g.drawImage(this.spinnerFrames[1], x + i * 15, this.spinnerY, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(this.spinnerFrames[0], x + i * 15, this.spinnerY, Graphics.TOP | Graphics.LEFT);
				}
			}
			// Each paint moves the highlight one dot, wrapping after the fifth.
			this.frameIndex = (++this.frameIndex) % 5;
		} catch (Throwable t) {
		}
	}

	// 设置状态
	public final synchronized void setState(int state) {
		// Synchronized so state changes from different threads do not interleave; each change
		// redraws at once.
		this.state = state;
		this.redraw();
	}

	/**
	 * Redraws after each pause until state is 99.
	 */
	public final void run() {
		long pause = 300;
		if (this.mode == 2) {
			pause = 1000L;
		}
		try {
			while (true) {
				Thread.sleep(pause);
				// In mode 3, result 0 hands over to the main screen at once. Otherwise start and
				// close commands are added on soft-key devices and the thread stops, leaving the
				// screen up.
				if (this.state == 99) {
					if (this.mode == 3) {
						if (this.result == 0) {
							this.display.setCurrent(WebClient.mainScreen);
							Screen.getScreen().activate();
							return;
						}
						if (DeviceProfile.hasPhoneSoftKeys()) {
							this.startCommand = new Command(Strings.get(211),
									Command.OK, 0);
							this.addCommand(this.startCommand);
							this.closeCommand = new Command(Strings.get(8),
									Command.CANCEL, 0);
							this.addCommand(this.closeCommand);
						}
						this.serviceRepaints();
						return;
					}
					// Other modes show the final frame and wait one more pause (1000 ms in mode
					// 1). They switch to the main screen only if this screen is still current.
					this.redraw();
					if (this.mode == 1) {
						pause = 1000L;
					}
					Thread.sleep(pause);
					if (this.equals(this.display.getCurrent())) {
						this.display.setCurrent(WebClient.mainScreen);
					}
					return;
				}
				this.redraw();
			}
		} catch (Throwable t) {
			// If the main screen does not exist yet, the thread waits 10 seconds before trying to
			// show it.
			try {
				if (WebClient.mainScreen != null) {
					this.display.setCurrent(WebClient.mainScreen);
				} else {
					Thread.sleep(10000L);
					this.display.setCurrent(WebClient.mainScreen);
				}
			} catch (Exception e) {
			}
		} finally {
			// Runs on every exit. It marks the client started and clears the launcher's reference
			// to this screen.
			this.client.started = true;
			if (!this.isFinished()) { // a failed check's screen stays shown and paints with them
				this.releaseResources();// 释放资源
			}
			WebClient.launcher.statusScreen = null;
		}
	}

	/**
	 * Below 60 the step is added. Once a step would reach 60, n is used as an absolute value, and
	 * only if it is at least the current percent. At 50, adding 5 gives 55 and adding 70 gives 70;
	 * at 70, adding 20 leaves 70.
	 */
	public final void addProgress(int n) {
		if (this.percent + n < 60) {
			this.percent += n;
		} else if (this.percent <= n)
		{
			this.percent = n;
		}
		this.repaint();
		// Flushes the repaint at once so the new value shows before the caller continues.
		this.serviceRepaints();
	}

	// 是否有动作
	private boolean canCancel() {
		// Cancelling is allowed while canAct is set, always in mode 1, and in mode 3 until result
		// becomes 1.
		if (this.canAct || this.mode == 1
				|| (this.mode == 3 && this.result != 1)) {
			return true;
		}
		return false;
	}

	// 是否完成
	private boolean isFinished() {
		// True only for mode 3 at state 99 with result 1.
		if (this.mode == 3 && this.state == 99 && this.result == 1) {
			return true;
		}
		return false;
	}

	// 释放资源
	private void releaseResources() {
		this.font = null;
		this.cancelCommand = null;
		this.spinnerFrames = null;
		this.topImage = null;
		this.mainImage = null;
	}

	private WebClient client = null;// 父容器
	private Display display = null;

	private int height;
	private int width;
	private boolean needsRepaint = true;

	/**
	 * Codes 1 to 3, 20 to 23, 50 and 51 have their own texts, and 99 ends the screen.
	 */
	private int state;
	/**
	 * -1 marks a load cancelled by the user.
	 */
	public byte pendingAction;

	public boolean canAct;
	public byte mode;

	private int frameIndex = 0;
	private int spinnerY = 0;
	private int statusY = 0;
	private int barHeight = 0;
	private int percent = 0;

	private int lineHeight = 0;

	private short leftX = 0;
	private short rightX = 0;
	private int itemY = 0;

	private short rightLimitX = 0;

	/**
	 * Stays -1 until set. In mode 3, 0 hands over at once and 1 means finished.
	 */
	public byte result = -1;

	private Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	private boolean notified;

	private Command startCommand;
	private Command closeCommand;// 关闭
	private Command cancelCommand;// 取消

	private Image[] spinnerFrames = null;
	private Image topImage = null;
	private Image mainImage = null;

	private boolean firstPaint = true;
}
