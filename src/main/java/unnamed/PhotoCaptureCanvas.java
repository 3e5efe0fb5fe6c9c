/*
 * Shows a live camera view, takes one snapshot, previews it in a shared form and, on confirm,
 * stores the image bytes in the active document's photo list. One byte state drives the flow. Key
 * and command handlers only request changes, the camera setup and snapshot methods move the state
 * forward, and a thread started by the constructor polls every 300 ms and acts on it. The canvas
 * instance, the captured bytes and the preview form are static, so one capture session is tracked
 * at a time. The preview form outlives the canvas: run() frees the camera before showing it, and
 * the form's commands come back to commandAction.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * 拍照接口类
 */
public final class PhotoCaptureCanvas extends Canvas implements Runnable,
		CommandListener {

	/**
	 * Builds a new canvas, which starts its threads and reuses or creates the preview form, then
	 * makes it current. Retry from the preview form comes back here, so each retry gets a new
	 * canvas and a new camera.
	 */
	public static void open() {
		PhotoCaptureCanvas.instance = new PhotoCaptureCanvas();
		Screen.getScreen().display.setCurrent(instance);
	}

	// 关闭实例
	private static void closeInstance() {
		// The null check makes a second call harmless; the camera is released before the reference
		// is dropped.
		if (instance != null) {
			instance.releaseCamera();
			instance = null;
		}
	}

	// 关闭所有
	private static void closeAll() {
		// Used for cancel and for any failure in the polling thread. It frees the camera and the
		// preview form, then returns to the main screen.
		PhotoCaptureCanvas.closeInstance();
		PhotoCaptureCanvas.clearPreview();
		Screen.getScreen().showMain();
	}

	private PhotoCaptureCanvas()// 构造
	{
		// The form is built once per session and kept across retries until clearPreview drops it.
		// Its commands and listener belong to the canvas that built it, which is why commandAction
		// can compare commands by identity.
		if (PhotoCaptureCanvas.previewForm == null) {
			PhotoCaptureCanvas.previewForm = new Form("");
			PhotoCaptureCanvas.previewForm.addCommand(this.retryCommand);
			PhotoCaptureCanvas.previewForm.addCommand(this.confirmCommand);
			PhotoCaptureCanvas.previewForm.setCommandListener(this);
		}
		// Cached once here; paint uses these values rather than querying the size on every frame.
		this.width = this.getWidth();
		this.height = this.getHeight();
		(new Thread(this)).start();
		(new Worker(14, this)).start();
		this.setCommandListener(this);
	}

	/**
	 * Does nothing until the camera has started. It takes a snapshot in the camera's default
	 * format (null argument), decodes it for the preview form, and titles the form with a fixed
	 * label plus the byte size. State 23 then lets the polling thread switch to the preview.
	 */
	public final void takeSnapshot() {
		if (this.videoControl != null) {
			if (PhotoCaptureCanvas.capturedPhoto != null) {
				PhotoCaptureCanvas.capturedPhoto = null;
			}
			try {
				PhotoCaptureCanvas.capturedPhoto = this.videoControl
						.getSnapshot(null);
				Image preview = StringUtil.createImage(
						PhotoCaptureCanvas.capturedPhoto,
						PhotoCaptureCanvas.capturedPhoto.length);
				PhotoCaptureCanvas.previewForm.deleteAll();
				PhotoCaptureCanvas.previewForm
						.setTitle(Strings.get(138)
								+ StringUtil.formatSize(PhotoCaptureCanvas.capturedPhoto == null ? 0
										: PhotoCaptureCanvas.capturedPhoto.length));
				PhotoCaptureCanvas.previewForm.append(preview);
				this.state = 23;
			} catch (Throwable e2) {
				// Any failure, including bytes that cannot be decoded, frees the camera and sets
				// state 24. The polling loop answers 24 by removing the shoot command and painting
				// the error tips.
				this.releaseCamera();
				this.state = 24;
			}
		}
	}

	/**
	 * Exceptions are swallowed. The finally block still clears both fields, so later calls see no
	 * camera even if closing failed.
	 */
	private void releaseCamera() {
		try {
			if (this.videoControl != null) {
				this.videoControl.setVisible(false);
			}
			if (this.player != null) {
				if (this.player.getState() == Player.STARTED) {
					this.player.stop();
				}
				this.player.close();
			}
		} catch (Throwable e2) {
		} finally {
			this.videoControl = null;
			this.player = null;
		}
	}

	// 绘制
	protected final void paint(Graphics g) {
		// Clears the screen to black. States 11, 22 and 13 draw one centred message, and state 24
		// draws four wrapped tips from the top left with the first in red. Any other state leaves
		// the screen black.
		String str = null;
		int state = this.state;
		byte fontSize = SettingsStore.fontSize;
		Font ft = StringUtil.getFont(fontSize);// 字体
		g.setFont(ft);// 设置字体
		g.setColor(0x000000);// 取色
		g.fillRect(0, 0, this.width, this.height);// 填充背景
		g.setColor(0xFFFFFF);
		switch (state) {
		case 11:// 初始状态
			str = Strings.get(137);
			break;
		case 22:// 正在拍摄
			str = Strings.get(141);
			break;
		case 13:// 相机不可用
			str = Strings.get(140);
			break;
		}
		if (state == 11 || state == 22 || state == 13)// 三种状态
		{
			// For example, a 240-pixel screen and a 100-pixel message give x = (240 - 100) >> 1 =
			// 70.
			int textWidth = StringUtil.stringWidth(fontSize, str);
			g.drawString(str, (this.width - textWidth) >> 1,
					(this.height - StringUtil.fontHeight(fontSize)) >> 1, Graphics.TOP | Graphics.LEFT);
		} else if (state == 24)// 错误状态
		{
			int h = ft.getHeight();
			int y = 4;
			int x = 4;
			int[] tipIds = { 142, 143, 144, 145 };
			for (int i = 0; i < 4; i++) {
				if (i == 0) {
					g.setColor(0xFF0000);
				} else {
					g.setColor(0xFFFFFF);
				}
				String tip = Strings.get(tipIds[i]);
				// Each tip wraps to the width left after the 4-pixel margin, and every wrapped
				// line moves y down by the font height plus 4.
				char[][] lines = StringUtil.wrapText(tip, this.width - x, null, fontSize);
				for (int j = 0; j < lines.length; j++) {
					g.drawString(new String(lines[j]), x, y,
							Graphics.TOP | Graphics.LEFT);
					y = y + h + 4;
				}
			}
		}
	}

	/**
	 * Shoot only asks for a snapshot when the camera is ready (state 12). Cancel sets -10 so the
	 * polling thread closes everything. Confirm and retry come from the preview form.
	 */
	public final void commandAction(Command command, Displayable screen) {
		if (command == this.shootCommand) // 快照
		{
			if (this.state == 12) {
				this.state = 21;
			}
		} else if (command == this.cancelCommand)// 取消
		{
			this.state = -10;
		} else if (command == this.confirmCommand)// 确认
		{
			// Confirm with no stored snapshot only drops the preview form.
			if (PhotoCaptureCanvas.capturedPhoto != null) {
				Screen mainScreen = Screen.getScreen();
				Document doc = mainScreen.activeWindow().getDocument();
				byte[] content = doc.getCursorBytes();// 取值
				String path = doc.controller.getValue(content);
				if (doc.photos == null) {
					doc.photos = new Vector<>();
				}
				// the field keeps the name of a photo taken for it: a new shot replaces that photo
				int pid = StringUtil.isEmpty(path) || !path.startsWith("photo://UC_Photo_") ? -1
						: StringUtil.parseInt(path.substring("photo://UC_Photo_".length()));
				// An existing name is reused only if its parsed index is inside doc.photos and
				// rebuilds to the identical string. Otherwise a new name is appended: with three
				// photos stored and an empty field, the photo goes to index 3 as UC_Photo_3.png,
				// and that name is written into the field.
				if (pid < 0 || pid >= doc.photos.size() || !path.equals("photo://UC_Photo_" + pid + ".png")) {
					path = "photo://UC_Photo_" + doc.photos.size() + ".png";
					doc.setCursorChars(path.toCharArray());
					doc.photos.addElement(PhotoCaptureCanvas.capturedPhoto);
				} else {
					doc.photos.setElementAt(PhotoCaptureCanvas.capturedPhoto, pid);
				}
				// Clearing the static bytes means a later confirm without a new shot stores
				// nothing.
				PhotoCaptureCanvas.capturedPhoto = null;
				mainScreen.showMain();
			}
			// Runs for confirm whether or not a photo was stored.
			PhotoCaptureCanvas.clearPreview();
		} else if (command == this.retryCommand) {
			PhotoCaptureCanvas.open();
		}
	}

	/**
	 * Key 5 or the fire action works like the shoot command, again only in state 12.
	 */
	public final void keyPressed(int key) {
		if (key == Canvas.KEY_NUM5 || this.getGameAction(key) == Canvas.FIRE) {
			if (this.state == 12) {
				this.state = 21;
			}
		}
	}

	/**
	 * Each pass sleeps 300 ms, reads the state set by other threads and repaints unless it
	 * returned. State 23 marks the canvas done (-11), frees the camera and shows the preview form.
	 */
	public final void run() {
		try {
			while (true) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				switch (this.state) {
				case 12:
					// Adding a command that is already on the screen has no effect in MIDP, so
					// repeating this on every ready pass is harmless.
					this.addCommand(this.shootCommand);
					break;
				case 13:
					this.repaint();
					break;// 不支持
				case 23:
					this.state = -11;
					PhotoCaptureCanvas.closeInstance();// 关闭view
					WebClient.mainScreen.display
							.setCurrent(
									PhotoCaptureCanvas.previewForm);
					return;
				case 24:// 错误状态
					this.removeCommand(this.shootCommand);
					this.repaint();
					break;
				case 21:
					// Moving to 22 before starting the worker stops the next pass from starting a
					// second one.
					this.state = 22;// 正在拍摄
					(new Worker(15, this)).start();
					break;
				case -10: {
					PhotoCaptureCanvas.closeAll();// 关闭窗体
					return;
				}
				default:
				}
				this.repaint();
			}
		} catch (Throwable e2) {
			// Any exception falls back to the main screen, and the finally block frees the camera
			// on every exit path.
			PhotoCaptureCanvas.closeAll();
		} finally {
			PhotoCaptureCanvas.closeInstance();
		}
	}

	/**
	 * Uses image capture on high-end platforms and video capture otherwise. The video is shown
	 * full screen on this canvas and the state becomes 12.
	 */
	public final void startCamera() {
		try {
			Thread.sleep(100L);
		} catch (Exception e1) {
		}
		try {
			this.player = Manager
					.createPlayer(DeviceProfile.isHighEndPlatform() ? "capture://image"
							: "capture://video");
			// The player must be realized and prefetched before its control is fetched. The
			// display mode must be set before the video is made visible.
			this.player.realize();
			this.player.prefetch();
			this.videoControl = (VideoControl) this.player
					.getControl("VideoControl");
			this.videoControl.initDisplayMode(
					VideoControl.USE_DIRECT_VIDEO, this);
			this.videoControl.setDisplayFullScreen(true);
			this.player.start();
			this.videoControl.setVisible(true);
			this.state = 12;
		} catch (Throwable e2) {
			// State 13 makes the polling thread repaint the unavailable message. The cancel
			// command below is added in either case, so the user can always leave.
			this.state = 13;
		} finally {
			this.addCommand(this.cancelCommand);
		}
	}

	/**
	 * Empties the form before dropping it, so the next canvas builds a new form.
	 */
	private static void clearPreview() {
		if (PhotoCaptureCanvas.previewForm != null) {
			PhotoCaptureCanvas.previewForm.deleteAll();
			PhotoCaptureCanvas.previewForm = null;
		}
	}

	// 类属性
	private byte state = 11;
	private Player player = null;
	private VideoControl videoControl = null;
	private Command shootCommand = new Command(Strings.get(410), Command.OK, 1);
	private Command cancelCommand = new Command(Strings.get(116), Command.CANCEL,
			1);
	private int width = 0;
	private int height = 0;
	private Command retryCommand = new Command(Strings.get(411), Command.OK, 0);
	private Command confirmCommand = new Command(Strings.get(29), Command.CANCEL, 1);

	/**
	 * Holds the last snapshot until it is confirmed into a document or replaced by a new shot.
	 */
	private static byte[] capturedPhoto = null;
	private static Form previewForm = null;
	private static PhotoCaptureCanvas instance = null;
}
