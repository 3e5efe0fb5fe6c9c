package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * MIDP启动窗体
 */
public final class StatusCanvas extends BaseScreen implements Runnable,
		CommandListener {

	// 构造
	public StatusCanvas(WebClient appHD) {
		this(appHD, 0);
	}

	public StatusCanvas(WebClient appHD, final int modeInt) {
		this.client = appHD;
		this.display = appHD.display;
		this.mode = (byte) modeInt;
		this.notified = false;
		this.cancelCommand = new Command(Strings.get(116), Command.CANCEL,
				0);// 取消
		try {
			if (!DeviceProfile.hasPhoneSoftKeys()) {
				this.setFullScreenMode(true);
			}
		} catch (Throwable t) {
		}
		this.lineHeight = font.getHeight() + 2;
		if (this.font.getHeight() <= 9) {
			this.lineHeight = Font.getFont(0, 0, 16)
					.getHeight() + 1;
		}
		StringUtil.initialize();

		if (DeviceProfile.hasPhoneSoftKeys() && this.canCancel()) {
			this.addCommand(this.cancelCommand);// 添加command
			this.setCommandListener(this);
		}
		(new Thread(this)).start();
	}

	// 显示通知事件
	protected final void showNotify() {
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
		Screen aoApp = Screen.getScreen();
		this.display.setCurrent(aoApp);
		aoApp.exitMode = 1;
		aoApp.launch();
	}

	private void cancelLoad() {
		this.pendingAction = (byte) -1;
		this.serviceRepaints();// 立刻刷新
		ScreenWindow mpm = null;
		if (WebClient.mainScreen != null) {
			mpm = WebClient.mainScreen.activeWindow();
		}
		if (mpm == null) {
			return;
		}
		CacheConfig hdc = mpm.loadConfig;
		if (hdc != null && hdc.isLoading()) {
			hdc.cancel(true);
			mpm.setState(0);
			if (this.mode == 1) {
				this.setState(99);
			}
			boolean open = (this.state < 51 && this.state >= 0 && this.mode == 0);
			if (open) {
				try {
					hdc.open(false);
				} catch (Throwable t) {
					this.setState(99);
				}
			}
		}
	}

	// 绘制按钮，direction为1时靠右，为0时靠左
	private void drawLabel(Painter G, String label, int rgb,
			byte direction) {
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
		int fontHeight = this.lineHeight + 2;
		this.itemY = this.height - fontHeight;
		if (rgb != -1) {
			G.setColor(rgb);
			G.fillRect(pos, this.itemY, this.width - pos, fontHeight);
		}
		G.setFont(this.font);
		G.setColor(0x34608D);
		G.drawText(label, pos, this.itemY, 20);
	}

	// 绘制
	public final void paintContent(Painter osG) {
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
					if (this.topImage == null) {
						this.topImage = this.height >= 200 ? StringUtil
								.loadImage("30") : StringUtil
								.loadImage("29");
					}
					osG.setColor(0x7FB0D9);
					osG.fillRect(0, 0, this.width, this.height);
					this.spinnerY = (this.height - (this.topImage
							.getHeight() + (this.lineHeight << 2))) >> 1;
					osG.drawImage2(this.topImage, (this.width - this.topImage
							.getWidth()) >> 1, this.spinnerY,
							20);
					this.spinnerY += this.topImage.getHeight();
					if (DeviceProfile.isNotSonyEricsson()) {
						this.topImage = null;
					}
				}
				int conW = this.width - 40;
				char[][] lines = StringUtil.wrapText(Strings.get(196), conW,
						this.font, -1);
				int y = this.spinnerY
						+ ((this.height - this.spinnerY - this.lineHeight
								* (lines.length + 3)) >> 1) - 10;
				osG.setFont(this.font);
				osG.setColor(0x34608D);
				for (int i = 0; i < lines.length; i++) {
					int textWidth = this.font.charsWidth(lines[i], 0,
							lines[i].length);
					osG.drawChars(lines[i], 0, lines[i].length,
							(this.width - textWidth) >> 1,
							y += this.lineHeight);
				}
				osG.setColor(0x878787);
				if ((y += this.lineHeight + (this.lineHeight >> 1)) >= this.height
						- this.lineHeight) {
					y = (this.height - this.lineHeight) - 2;
				}
				osG.drawRect(20, y, conW, this.lineHeight - 2);
				if (this.percent != 100 && this.percent >= 60) {
					this.percent = Math.min(++this.percent, 99);
				}
				osG.setColor(0xE1760B);
				osG.fillRect(22, y + 2, (conW * this.percent / 100) - 3, this.lineHeight - 5);
				osG.setColor(0x878787);
				String label = this.percent + "%";
				int fontWidth = this.font.stringWidth(label);
				osG.drawTextAligned(label, this.width - fontWidth - 23, y,
						fontWidth, this.lineHeight, 2, 2);
				return;
			}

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
				osG.setColor(0x7FB0D9);
				osG.fillRect(0, 0, this.width, this.height);
				int ss = 0;
				if (this.height < 220) {
					ss = 0;
				} else {
					ss = 1;
				}
				if (this.topImage == null) {
					this.topImage = StringUtil.loadImage("30");
				}
				if (this.mainImage == null) {
					this.mainImage = StringUtil.loadImage("29");
				}
				int s7 = 0;
				if (ss == 0) {
					s7 = 0;
				} else {
					s7 = this.topImage.getHeight();
				}
				int s8 = this.mainImage.getHeight();
				int s9 = (s7 + s8 + this.lineHeight + 10);
				int s10 = (this.height - s9 - this.lineHeight) / 6;
				int s11 = (s10 * 3) / 2 + (s10 > 10 ? s10 : 2);
				if (ss != 0) {
					osG.drawImage2(this.topImage, (this.width - this.topImage
							.getWidth()) >> 1, s11, 20);
				}
				s11 += s7 + (s10 >> 1);
				osG.drawImage2(this.mainImage, (this.width - this.mainImage
						.getWidth()) >> 1, s11, 20);
				s11 += s8 + s10;
				this.statusY = s11;
				this.barHeight = this.lineHeight + s10;
				this.spinnerY = s11 + this.barHeight;
				this.barHeight += 10;
				if (this.canCancel()) {
					this.drawLabel(osG, Strings.get(116), -1,
							(byte) 1);
				}
				if (DeviceProfile.isNotSonyEricsson()) {
					this.topImage = (null);
					this.mainImage = (null);
				}
				this.needsRepaint = false;
			}
			if (this.isFinished()) {
				this.drawLabel(osG, Strings.get(211), -1,
						(byte) 0);
				this.drawLabel(osG, Strings.get(8), 0x7FB0D9,
						(byte) 1);
			}
			osG.setColor(0x7FB0D9);
			osG.fillRect(0, this.statusY, this.width, this.barHeight);
			int si = this.state;
			int pa = this.pendingAction;
			StatusCanvas midpSC = this;
			String label;
			if (midpSC.mode == 3) {
				String s = null;
				if (si != 99) {
					s = Strings.get(209);
				} else if (midpSC.result != 0) {
					s = Strings.get(210);
				} else {
					s = Strings.get(209);
				}
				label = s;
			} else {
				String action = midpSC.mode == 0 ? (midpSC.canAct ? Strings
						.get(184)
						: Strings.get(194))
						: "";
				if (pa == -1) {
					action = Strings.get(191);
				} else {
					switch (si) {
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
						int mediaCount = (si - 19);
						action += Strings.get(192)
								+ "["
								+ Strings.get(197)
								+ mediaCount
								+ Strings.get(198) + "]";
						break;
					case 99:
						action += (midpSC.mode == 1) ? Strings.get(195)
								: Strings.get(190);
						break;
					default:
						break;
					}
				}
				label = action;
			}
			osG.setFont(this.font);
			osG.setColor(0x34608D);
			osG.drawText(label, (this.width - this.font
					.stringWidth(label)) >> 1, this.statusY,
					20);
			if (this.spinnerFrames == null) {
				this.spinnerFrames = (new Image[2]);
				this.spinnerFrames[0] = StringUtil.loadImage("31");
				this.spinnerFrames[1] = StringUtil.loadImage("32");
			}
			int x = (this.width - 70) >> 1;
			for (int i = 0; i < 5; i++) {
				if (i == this.frameIndex) {
					osG.drawImage2(this.spinnerFrames[1], x + i * 15, this.spinnerY, 20);
				} else {
					osG.drawImage2(this.spinnerFrames[0], x + i * 15, this.spinnerY, 20);
				}
			}
			this.frameIndex = (++this.frameIndex) % 5;
		} catch (Throwable t) {
		}
	}

	// 设置状态
	public final synchronized void setState(int stateInt) {
		this.state = stateInt;
		this.redraw();
	}

	public final void run() {
		long s = 300;
		if (this.mode == 2) {
			s = 1000L;
		}
		try {
			while (true) {
				Thread.sleep(s);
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
					this.redraw();
					if (this.mode == 1) {
						s = 1000L;
					}
					Thread.sleep(s);
					if (this.equals(this.display.getCurrent())) {
						this.display.setCurrent(WebClient.mainScreen);
					}
					return;
				}
				this.redraw();
			}
		} catch (Throwable t) {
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
			this.client.started = true;
			if (!this.isFinished()) { // a failed check's screen stays shown and paints with them
				this.releaseResources();// 释放资源
			}
			WebClient.launcher.statusScreen = null;
		}
	}

	public final void addProgress(int n) {
		if (this.percent + n < 60) {
			this.percent += n;
		} else if (this.percent <= n)
		{
			this.percent = n;
		}
		this.repaint();
		this.serviceRepaints();
	}

	// 是否有动作
	private boolean canCancel() {
		if (this.canAct || this.mode == 1
				|| (this.mode == 3 && this.result != 1)) {
			return true;
		}
		return false;
	}

	// 是否完成
	private boolean isFinished() {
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

	private int state;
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
