/*
 * Detects the handset vendor, UI platform and optional APIs once and keeps the results in one
 * lazily built instance. getInstance reads system properties and probes for classes to set a
 * vendor index, a platform index and a bit set of capabilities. It also measures the heap, reads
 * cell and SIM identifiers, and sets buffer and cache limits. The static is/has/lacks helpers read
 * that shared instance, so getInstance must run before any of them. Memory helpers treat
 * BlackBerry specially by caching heap readings and skipping System.gc.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class DeviceProfile {
	/**
	 * -1 means no vendor matched; otherwise an index into VENDOR_NAMES, set once in getInstance.
	 * uiLibIndex below works the same way for PLATFORM_NAMES.
	 */
	private int vendorIndex = -1;
	private int uiLibIndex = -1;
	/**
	 * One bit per capability index, so index 9 sets bit value 512. Indices 4, 23, 24, 29, 30 and
	 * 31 are used as bare literals further down.
	 */
	private int capabilityFlags = 0;
	/**
	 * Lower-cased microedition.platform, or "" when the property is missing; cut at the first '/'
	 * at the end of getInstance.
	 */
	private String platform = null;
	private static DeviceProfile singleton = null;
	
	/**
	 * -1 means no file API, 0 the javax.microedition.io.file API, 1 the Motorola one and 2 the
	 * Siemens one.
	 */
	public static byte fileApiType = -1;
	
	/**
	 * BlackBerry only: the last free-memory reading and when it was taken, reused for 15 minutes.
	 */
	private static long cachedFreeMemory = 0;
	private static long freeMemoryReadTime = 0;
	
	private static final String[] VENDOR_NAMES = { "NOKIA", "MOTO", "SM", "SE", "SG", "",
			"PL", "BB", "", "LG", "KT", "LO" };
	private static final String[] PLATFORM_NAMES = { "", "UIQ", "S40", "S60", "", "",
			"JP1_6", "JP7", "JP8", "V3", "V5", "V6" };
	
	public String imei;
	
	/**
	 * Set in getInstance: 2048 for Samsung, 20480 for all other vendors.
	 */
	public short bufferSize = 0;
	
	public String smscNumber = null;
	public String imsi = null;
	
	private static final int ID_NOKIA = 0;
	private static final int ID_MOTO = 1;
	private static final int ID_SIEMENS = 2;
	private static final int ID_SE = 3;
	private static final int ID_SG = 4;
	
	private static final int UI_UIQ = 1;
	private static final int UI_NOKIA_S60 = 3;
	private static final int UI_SE_JP1_6 = 6;
	private static final int UI_SE_JP7 = 7;
	private static final int UI_SE_JP8 = 8;
	
	public static final int CAPAB_FLT = 1;
	public static final int CAPAB_DISPIMG = 2;
	public static final int CAPAB_PDA = 3;
	public static final int CAPAB_SOFTKEY = 5;
	public static final int cap_videoframelist = 6;
	public static final int CAPAB_LED = 7;
	public static final int CAPAB_GB2312 = 9;
	public static final int CAPAB_VIEWVIDEO = 10;
	public static final int CAPAB_PIM = 11;
	public static final int CAPAB_CHAP = 12;
	
	public static final int CAPAB_FLOAT = 13;
	public static final int CAPAB_RECORDFILE = 14;
	public static final int CAPAB_WEBCAM = 15;
	public static final int cap_inpute = 17;
	public static final int CAPAB_IMEI = 18;
	public static final int cap_imsi = 19;
	public static final int capab_getm = 20;
	public static final int CAPAB_MINU = 21;
	public static final int CAPAB_MAXU = 22;
	//////////////////////////////////////////////////////////////////
	
	public String mnc = null;
	/**
	 * Mobile Country Code
	 */
	public String mcc = null;
	public String lac = null;
	public String cellId = null;
	/**
	 * Time of the last readCellInfo call, compared by refreshCellIfStale.
	 */
	private long cellReadTime = 0L;
	
	/**
	 * Base64 of the scrambled "mnc:..;mcc:..;lac:..;cid:.." string built by readCellInfo.
	 */
	public String cellInfo = null;
	
	/**
	 * Highest heap total seen; estimateUsableMemory raises it when the runtime reports more.
	 */
	public long peakTotalMemory = 0L;
	
	private DeviceProfile() {}
	
	// ------------------------------ public methods ------------------------------
	public static final int getRamFree() {
	    // getInstance treats a value above 0 on a Nokia as a sign of S60.
	    return StringUtil.parseInt(getSystemProperty("com.nokia.memoryramfree"));
	}
	
	private static boolean isBlackBerry() {
		// Vendor index 7 is "BB" in VENDOR_NAMES. The singleton is read without a null check, so
		// this needs getInstance to have assigned it.
		return singleton.isVendor(7);
	}
	public static final boolean isS40Platform() {
		// Indices 2, 9, 10 and 11 are exactly the values the Nokia branch of getInstance picks
		// when the device is not S60.
		if (singleton.isPlatform(2)||singleton.isPlatform(9)||singleton.isPlatform(10)||singleton.isPlatform(11)) {
			return true;
		}
		return false;
	}
	
	// the camera takes the "capture://image" locator (PhotoCaptureCanvas.startCamera): Nokia S60 and the newest S40; not an unknown platform
	public static final boolean isHighEndPlatform() {
		return singleton.isPlatform(UI_NOKIA_S60) || singleton.isPlatform(11);
	}
	
	public static final boolean isVendorUnknown() {
		return singleton.isVendor(-1);
	}
	
	public static final boolean isNokia() {
		return singleton.isVendor(ID_NOKIA);
	}
	
	public static final boolean isSonyEricsson() {
		return singleton.isVendor(ID_SE);
	}
	public static final boolean isSamsung() {
		return singleton.isVendor(ID_SG);
	}
	public static final boolean isMotorola() {
		return singleton.isVendor(ID_MOTO);
	}
	public static final boolean isSiemens() {
		return singleton.isVendor(ID_SIEMENS);
	}
	
	public static final boolean isS40V5() {
		return singleton.isPlatform(10);
	}
	
	public static final boolean isS60() {
		return singleton.isPlatform(UI_NOKIA_S60);
	}
	public static final boolean isUiq() {
		return singleton.isPlatform(UI_UIQ);
	}
	
	private static boolean isSonyEricssonJP8() {
		return singleton.isPlatform(UI_SE_JP8);
	}
	
	public static final long getTotalMemory() {
		if (isBlackBerry()) {
			// On BlackBerry the first total is kept in peakTotalMemory and returned from then on,
			// so later heap growth is not reported.
			if (singleton.peakTotalMemory <= 0) {
				singleton.peakTotalMemory = Runtime.getRuntime().totalMemory();
			}
			return singleton.peakTotalMemory;
		}
		return Runtime.getRuntime().totalMemory();
	}
	
	/**
	 * 获得空闲内存, 某些平台专用
	 */
	public static final long getFreeMemory() {
		if (singleton != null && isBlackBerry()) {
			// 15 * 60 * 1000 is 900000 ms. On the first call freeMemoryReadTime is 0, so a fresh
			// reading is always taken.
			if (System.currentTimeMillis() - 15 * 60 * 1000 > freeMemoryReadTime) {
				cachedFreeMemory = Runtime.getRuntime().freeMemory();
				freeMemoryReadTime = System.currentTimeMillis();
			}
			return cachedFreeMemory;
		}
		return Runtime.getRuntime().freeMemory();
	}
	
	public static final void runGarbageCollector() {
		// BlackBerry skips System.gc.
		if (!isBlackBerry()) {
			System.gc();
		}
	}
	
	public final void addCapability(int index) {
		// addCapability(9) sets bit 1 << 9 = 512.
		capabilityFlags |= (1 << index);
	}
	public final boolean hasCapability(int capab) {
		return StringUtil.hasBit(capabilityFlags, 1 << capab);
	}
	private boolean isVendor(int vendor) {
		if (vendorIndex == vendor) {
			return true;
		}
		return false;
	}
	private boolean isPlatform(int uiIndex) {
		if (uiLibIndex == uiIndex) {
			return true;
		}
		return false;
	}
	
	// ------------------------------ static methods ------------------------------
	private static String getSystemProperty(String property) {
        try {
            // Any Throwable, such as a security error, becomes null, so callers only test for null
            // or text.
            return System.getProperty(property);
        } catch (Throwable e) {}
        return null;
    }
	private static String getFirstProperty(String[] properties) {
        // Keys are tried in order. If none has text, the value for the last key is returned, which
        // can be null or empty.
        String property = null;
        for (int i = 0; i < properties.length; i++) {
            property = getSystemProperty(properties[i]);
            if (StringUtil.hasText(property)) {
                break;
            }
        }
        return property;
    }
	private static boolean classExists(String className) {
        try {
            // The class is loaded but not instantiated. Any Exception, not only a missing class,
            // counts as absent.
            Class.forName(className);
            return true;
        } catch (Exception e) {}
        return false;
    }
	
	// ------------------------------ instance methods ------------------------------
	
	private boolean readCellInfo() {
		boolean exist = false;
        // Sony Ericsson keys come first, then LG, Nokia and generic keys; getFirstProperty takes
        // the first with text.
        String propKeyCellId[] = {"com.sonyericsson.net.cellid","com.lge.net.cellid","Cell-ID","com.nokia.mid.cellid","CELLID", };
        String propKeyMnc[] = {"com.sonyericsson.net.mnc","com.lge.net.hmnc","com.nokia.mid.mnc","MNC", };
        String propKeyMcc[] = {"com.sonyericsson.net.mcc", "com.lge.net.hmcc","com.nokia.mid.mcc", "MCC", };
        String propKeyLac[] = {"com.sonyericsson.net.lac","com.lge.net.lac","com.nokia.mid.lac","LAC", };
        // The timestamp is set before reading, so a read that finds nothing still counts as fresh.
        this.cellReadTime = System.currentTimeMillis();
        this.mnc = getFirstProperty(propKeyMnc);
        // Everything else depends on an MNC. Without one, mcc, lac, cellId and cellInfo keep their
        // earlier values and false is returned.
        if (StringUtil.hasText(this.mnc)) {
            this.mcc = getFirstProperty(propKeyMcc);
            this.lac = getFirstProperty(propKeyLac);
            this.cellId = getFirstProperty(propKeyCellId);
            if (isVendor(ID_SE)) {
                try {
                    // Sony Ericsson values are parsed as hex, so "1A2B" becomes "6699". If lac
                    // fails to parse after cellId succeeded, cellId stays converted and lac keeps
                    // its raw text.
                    this.cellId = String.valueOf(Integer.parseInt(this.cellId, 0x10));
                    this.lac = String.valueOf(Integer.parseInt(this.lac, 0x10));
                } catch (Exception e) {
                }
            }
            // Parts without text are left out, e.g. "mnc:01;lac:6699" when mcc and cellId are
            // missing.
            StringBuffer buffer = new StringBuffer();
            buffer.append("mnc:").append(this.mnc);
            if (StringUtil.hasText(this.mcc)) {
                buffer.append(";mcc:").append(this.mcc);
            }
            if (StringUtil.hasText(this.lac)) {
                buffer.append(";lac:").append(this.lac);
            }
            if (StringUtil.hasText(this.cellId)) {
                buffer.append(";cid:").append(this.cellId);
            }
            // The text is scrambled, then Base64-encoded. exist is true only when the result is
            // non-empty.
            this.cellInfo = new String(StringUtil.encodeBase64(StringUtil.scrambleBytes(buffer.toString().getBytes())));
            if (StringUtil.hasText(this.cellInfo)) {
            	exist = true;
            }
        }
        return exist;
    }
	
	public final void refreshCellIfStale(long maxAge) {
		 // Nothing is refreshed unless an earlier read produced cell info. A device with no MNC is
		 // never re-read.
		 if (StringUtil.hasText(this.cellInfo)) {
	            if (System.currentTimeMillis() - this.cellReadTime > maxAge) {
	                readCellInfo();
	            }
	        }
	}
	
	public static final DeviceProfile getInstance() {
		// The first call does all detection below; later calls return the stored instance.
		if (singleton == null) {
			DeviceProfile instance = new DeviceProfile();
			// Assigned before detection because helpers called below (isS40Platform, isBlackBerry,
			// getTotalMemory) read the static singleton.
			singleton = instance;
			instance.platform = getSystemProperty("microedition.platform");
            instance.platform = (instance.platform != null) ? instance.platform.toLowerCase() : "";
            // The platform string is still untrimmed here, so tokens after a '/' such as
            // "sw_platform=s60" can match.
            if ((instance.platform.indexOf("nokia") != -1) || instance.platform.equals("siemens_sx1") || instance.platform.equals("sendo x") || instance.platform.equals("panasonic x700")) {
                instance.vendorIndex = ID_NOKIA;
                // Checks run from the strongest S60 sign down. Property markers pick platform
                // index 11, 10 or 9, and any other Nokia falls back to 2.
                if ((instance.platform.indexOf("sw_platform=s60") != -1) || (getRamFree() > 0)) {
                    instance.uiLibIndex = UI_NOKIA_S60;
                } else if (getSystemProperty("com.nokia.mid.ui.frameanimator.fps") != null) {
                    instance.uiLibIndex = 11;
                } else if (getSystemProperty("com.nokia.midp.impl.isa.network.databearer") != null) {
                    instance.uiLibIndex = 10;
                } else if (getSystemProperty("com.nokia.network.access") != null) {
                    instance.uiLibIndex = 9;
                } else {
                    instance.uiLibIndex = 2;
                }
            } else if (instance.platform.indexOf("palm") != -1) {
                instance.vendorIndex = 8;
            } else if (classExists("com.siemens.mp.lcdui.Image")) {
                instance.vendorIndex = ID_SIEMENS;
            } else {
                // Motorola is probed before Sony Ericsson, so a device that matches both is
                // recorded as Motorola.
                boolean motorola = (classExists("com.motorola.phonebook.PhoneBookRecord")) || (classExists("com.motorola.Dialer")) || (classExists("com.motorola.phone.Dialer")) || (classExists("com.motorola.graphics.j3d.Light")) || (classExists("com.motorola.lwt.ComponentScreen")) || (classExists("com.motorola.game.GameScreen")) || (classExists("com.motorola.funlight.FunLight")) || (classExists("com.motorola.multimedia.Lighting")) || (classExists("com.motorola.io.ConnectorEvent")) || (classExists("com.motorola.extensions.ScalableJPGImage")) || (getSystemProperty("batterylevel") != null) || (getSystemProperty("BatteryLevel") != null);
                if (motorola) {
                    instance.vendorIndex = ID_MOTO;
                } else if ((instance.platform.indexOf("sonyericsson") != -1) || instance.platform.equals("symbian os") || (getSystemProperty("com.sonyericsson.IMEI") != null) || (getSystemProperty("com.sonyericsson.imei") != null)) {
                    instance.vendorIndex = ID_SE;
                    String plat = StringUtil.readProperty("com.sonyericsson.java.platform");
                    // "sonyericsson" is 12 characters long, so index 12 is the first model letter:
                    // "sonyericssonp990" has 'p' there and is treated as UIQ.
                    if (((instance.platform.length() > 12) && ((instance.platform.charAt(12) == 'p') || (instance.platform.indexOf("w950") != -1) || (instance.platform.indexOf("w960") != -1) || (instance.platform.indexOf("w958") != -1) || (instance.platform.indexOf("g70") != -1) || (instance.platform.indexOf("g90") != -1) || (instance.platform.indexOf("m60") != -1))) || (instance.platform.indexOf("p1") != -1)) {
                        instance.uiLibIndex = UI_UIQ;
                    } else if (plat == null) {
                        instance.uiLibIndex = UI_SE_JP1_6;
                    } else {
                        plat = plat.toLowerCase();
                        if (plat.startsWith("jp-7")) {
                            instance.uiLibIndex = UI_SE_JP7;
                        }else if(plat.startsWith("jp-8")) {
                        	instance.uiLibIndex=UI_SE_JP8;
                        }
                    }
                } else if ((classExists("com.samsung.util.AudioClip")) || (classExists("com.samsung.util.LCDLight")) || (classExists("com.samsung.util.SM")) || (classExists("com.samsung.util.SMS")) || (classExists("com.samsung.util.Vibration"))) {
                    instance.vendorIndex = ID_SG;
                } else if (instance.platform.startsWith("lg-")) {
                    instance.vendorIndex = 9;
                } else if (instance.platform.indexOf("lenovo") != -1) {
                    instance.vendorIndex = 11;
                } else if (instance.platform.indexOf("k-touch") != -1) {
                    instance.vendorIndex = 10;
                }
            }
            // get heap total
			if (isS40Platform()||isBlackBerry()) {
                instance.peakTotalMemory = getTotalMemory();
            } else {
                runGarbageCollector();
                // The loop runs while size <= blockCount, so 201 blocks of 10240 bytes (2,058,240
                // bytes) are allocated, or 301 blocks (3,082,240) on JP7/JP8.
                int blockCount = (instance.isPlatform(UI_SE_JP7) ||isSonyEricssonJP8()) ? 300 : 200;
                Vector vector = new Vector(blockCount);
                try {
                    while (vector.size() <= blockCount) {
                        vector.addElement(new byte[10240]);
                    }
                } catch (Throwable t) {
                    runGarbageCollector();
                }
                instance.peakTotalMemory = getTotalMemory();
                // Drops the blocks and collects them so the probe does not hold memory after init.
                vector.removeAllElements();
                runGarbageCollector();
            }
			// The standard API wins over vendor ones. On Motorola a result of 0 from either read
			// or write permission marks the file API as unavailable.
			if (classExists("javax.microedition.io.file.FileConnection")) {
                fileApiType = 0;
                try {
                    if (instance.isVendor(ID_MOTO)) {
                        int first = WebClient.instance.checkPermission("javax.microedition.io.Connector.file.read");
                        int second = WebClient.instance.checkPermission("javax.microedition.io.Connector.file.write");
                        if ((first == 0) || (second == 0)) {
                            fileApiType = -1;
                        }
                    }
                } catch (Exception e) {}
            } else if (classExists("com.motorola.io.FileConnection")) {
                fileApiType = 1;
            } else if (classExists("com.siemens.mp.io.file.FileConnection")) {
                fileApiType = 2;
            }
            String videoCapture;
			// Video viewing needs both the capture property set to "true" and the VideoControl
			// class.
			if (((videoCapture = getSystemProperty("supports.video.capture")) != null) && videoCapture.equals("true") && classExists("javax.microedition.media.control.VideoControl")) {
                instance.addCapability(CAPAB_VIEWVIDEO);
            }
			if (classExists("com.nokia.mid.ui.DeviceControl")) {
                instance.addCapability(4);
            }
			if (classExists("javax.microedition.pim.PIM")) {
                instance.addCapability(CAPAB_PIM);
            }
			if (StringUtil.hasText(System.getProperty("microedition.chapi.version"))) {
                instance.addCapability(CAPAB_CHAP);
            }
			if (StringUtil.classExists("java.lang.Float")) {
                instance.addCapability(CAPAB_FLOAT);
            }
			
			// Model tokens are matched against the full platform string. Only the first matching
			// branch adds flags.
			try {
				if (instance.platform != null) {
					if (instance.platform.indexOf("sonyericssonp910") != -1) {
						instance.addCapability(CAPAB_PDA);
						instance.addCapability(CAPAB_SOFTKEY);
						instance.addCapability(cap_videoframelist);
						instance.addCapability(CAPAB_LED);
					} else if (instance.platform.indexOf("symbian os") != -1) {
						instance.addCapability(CAPAB_PDA);
						instance.addCapability(CAPAB_LED);
					} else if (instance.platform.indexOf("e61") != -1 || instance.platform.indexOf("e71") != -1) {
						instance.addCapability(cap_videoframelist);
					} else if (instance.platform.startsWith("sonyericsson")) {
						if (instance.platform.length() > 12 && (instance.platform.charAt(12) == 'p' || instance.platform.charAt(12) == 'm')) {
							instance.addCapability(cap_videoframelist);
						}
						if (instance.platform.indexOf("w550") != -1 || instance.platform.indexOf("k510") != -1) {
							instance.addCapability(cap_inpute);
						}
					} else if (instance.platform.indexOf("s8003") != -1 || instance.platform.indexOf("s8000") != -1) {
						instance.addCapability(CAPAB_SOFTKEY);
						instance.addCapability(CAPAB_RECORDFILE);
					}
				}
				if (StringUtil.getResource("t") != null) {
					instance.addCapability(CAPAB_DISPIMG);
				}
				// Decodes a fixed four-byte sample as GB2312. The flag is set only when exactly
				// the two expected chars come back in order.
				ByteArrayInputStream unicodeIs = new ByteArrayInputStream(new byte[] {(byte) 0xd6, (byte) 0xd0, (byte) 0xb9, (byte) 0xfa});
				Reader isr = null;
				try {
					isr = new InputStreamReader(unicodeIs, "gb2312");
					if (isr.read() == 0x4e2d && isr.read() == 0x56fd) {
						instance.addCapability(CAPAB_GB2312);
					}
				} catch (UnsupportedEncodingException e1) {
				} finally {
					if (unicodeIs != null) {
						try {
							unicodeIs.close();
						} catch (Exception e1) {
						}
					}
					if (isr != null) {
						try {
							isr.close();
						} catch (Exception e1) {
						}
					}
				}
			} catch (Exception e) {
			}
			
			if (instance.isNokia() || instance.isSonyEricsson()) {
				instance.addCapability(cap_imsi);
            }
			if (instance.isSonyEricsson()) {
                instance.addCapability(capab_getm);
            }
			if (instance.isSamsung()) {
				if (instance.platform.indexOf("s5230c") != -1) {
					instance.addCapability(CAPAB_MINU);
				}
			}
			if (instance.isSamsung()) {
				if (instance.platform.indexOf("s8003") != -1 || instance.platform.indexOf("s8000") != -1) {
					instance.addCapability(CAPAB_MAXU);
					
				}
			}
			if (instance.isSamsung()) {
				instance.addCapability(31);
			}
			if (instance.isNokia() || instance.isSamsung()||isBlackBerry()||instance.isMotorola()||instance.isSonyEricsson()||instance.isSiemens()) {
				instance.addCapability(23);
			}
			if (instance.isSamsung()&&instance.platform.indexOf("m8800")!=-1) {
				instance.addCapability(30);
	               }
			// Total memory of 2097152 bytes (2 MiB) or more sets bit 29 for any vendor.
			if (instance.isSonyEricsson() || instance.isNokia() || getTotalMemory() >= 2097152) {
				instance.addCapability(29);
			}
			if (!instance.isNokia()) {
				instance.addCapability(24);
			}
			
			// Cell info is read once here; refreshCellIfStale re-reads it later.
			instance.readCellInfo();
			
			//set bufferSize
			if (instance.isSamsung()) {
				instance.bufferSize = 2 << 10;
			} else {
				instance.bufferSize = 20 << 10;
			}
			//set LimitSize
			if(isBlackBerry()){
				CacheConfig.maxCacheSize=1024<<10;
				CacheConfig.maxCacheItems=120;
			}else if(instance.peakTotalMemory>2097152L){
				CacheConfig.maxCacheSize=80<<10;
				CacheConfig.maxCacheItems=80;
			}
			// extract needed platform tokens
            int endIndex = instance.platform.indexOf('/');
            if (endIndex != -1) {
                instance.platform = instance.platform.substring(0, endIndex);
            }
            Screen.platformName=instance.platform;
            getTotalMemory();
            // IMEI and IMSI come from the first key in each list whose property has text.
            instance.imei = StringUtil.getFirstProperty(new String[] {"IMEI","com.motorola.IMEI","phone.imei","com.nokia.mid.imei",
                    "com.siemens.IMEI","com.nokia.IMEI","com.sonyericsson.imei","com.samsung.imei",
                    "com.imei", "system.imei", });
            instance.imsi = StringUtil.getFirstProperty(new String[] {"com.nokia.mid.imsi","phone.imsi",
                    "com.sonyericsson.sim.subscribernumber", "system.imsi", });
            instance.smscNumber = StringUtil.readProperty("wireless.messaging.sms.smsc");
		}
		return singleton;
	}
	public static boolean lacksWebcam() {
		// Every static accessor below reads the singleton without a null check, so each one needs
		// getInstance to have run.
		if (!singleton.hasCapability(CAPAB_WEBCAM)) {
			return true;
		}
		return false;
	}
	public static boolean hasFileConnection(){
		if(fileApiType >= 0){
			return true;
		}
		return false;
	}
	
	public static boolean hasCapability1() {
		return singleton.hasCapability(CAPAB_FLT);
	}
	public static boolean hasDisplayImage(){
		return singleton.hasCapability(CAPAB_DISPIMG);
	}
	
	public static boolean isNotPda(){
		if (!singleton.hasCapability(CAPAB_PDA)) {
			return true;
		}
		return false;
	}
	
	public static boolean isSymbianS60() {
		// Bit 4 is set when the Nokia DeviceControl class exists. Both that bit and the Nokia
		// vendor are needed here.
		if (singleton.hasCapability(4)&&singleton.isVendor(ID_NOKIA)) {
			return true;
		}
		return false;
	}
	public static boolean canDecodeGb2312() {
		if (singleton.hasCapability(CAPAB_GB2312)) {
			return true;
		}
		return false;
	}
	
	public static boolean hasPhoneSoftKeys() {
		if (singleton.hasCapability(CAPAB_SOFTKEY)) {
			return true;
		}
		return false;
	}
	
	public static boolean hasVideoFrameList() {
		if (singleton.hasCapability(cap_videoframelist)) {
			return true;
		}
		return false;
	}
	
	public static boolean lacksLed() {
		if (!singleton.hasCapability(CAPAB_LED)) {
			return true;
		}
		return false;
	}
	
	public static boolean isSonyEricssonNotUiq() {
		if (singleton.isVendor(ID_SE)&&!singleton.isPlatform(UI_UIQ)) {
			return true;
		}
		return false;
	}
	
	public static boolean isKnownVendor() {
		if (singleton.isVendor(ID_NOKIA)||singleton.isVendor(ID_MOTO)||singleton.isVendor(ID_SE)) {
			return true;
		}
		return false;
	}

	public static boolean canTakePhoto() {
		// Needs the video capability and either a Nokia S40 index or the Sony Ericsson vendor.
		if (singleton.hasCapability(CAPAB_VIEWVIDEO)&&(isS40Platform()||singleton.isVendor(ID_SE))) {
			return true;
		}
		return false;
	}
	
	public static boolean hasContentHandler() {
		// True on S60 even without CHAPI; otherwise needs CHAPI on a JP8 device.
		if (canLaunchChapi()||singleton.isPlatform(UI_NOKIA_S60)) {
			return true;
		}
		return false;
	}
	
	public static boolean canLaunchChapi() {
		if (singleton.hasCapability(CAPAB_CHAP)&&isSonyEricssonJP8()) {
			return true;
		}
		return false;
	}
	
	public static boolean hasFloat() {
		return singleton.hasCapability(CAPAB_FLOAT);
	}
	
	public static boolean lacksRecordFile() {
		if (!singleton.hasCapability(CAPAB_RECORDFILE)) {
			return true;
		}
		return false;
	}
	
	public static boolean hasImei() {
		return singleton.hasCapability(CAPAB_IMEI);
	}
	
	public static boolean hasImsi() {
		return singleton.hasCapability(cap_imsi);
	}
	
	public static boolean isNotSonyEricsson() {
		// Tests bit 20, which getInstance sets only for Sony Ericsson.
		if (!singleton.hasCapability(capab_getm)) {
			return true;
		}
		return false;
	}
	
	public static boolean isNotSamsungS5230() {
		if (!singleton.hasCapability(CAPAB_MINU)) {
			return true;
		}
		return false;
	}
	
	public static boolean isSamsungS8000() {
		return singleton.hasCapability(CAPAB_MAXU);
	}
	public static final boolean limitsSelectedText() {
		return singleton.hasCapability(31);
	}
	
	public static boolean isMajorVendor() {
		return singleton.hasCapability(23);
	}
	
	public static boolean isNotNokia() {
		return singleton.hasCapability(24);
	}
	
	/**
	 * Tries cheap checks first: free heap, free heap after a collection, then Nokia free RAM on
	 * S60. Only if all fail does it use the estimate.
	 */
	public final boolean lacksMemoryFor(int size) {
		if (getFreeMemory() > size) {
			return false;
		}
		runGarbageCollector();
		if (getFreeMemory() > size) {
			return false;
		}
		if (singleton.isPlatform(UI_NOKIA_S60)) {
			if (getRamFree() > size) {
				return false;
			}
		}
		long estUsableMemory = estimateUsableMemory();
		// More than 4 MiB in use means no room. With peak 10 MiB, total 9 MiB and free 4 MiB, 5
		// MiB is in use, so this returns true.
		if (peakTotalMemory - estUsableMemory > 4 * 1024 * 1024) {
			return true;
		}
		if (estUsableMemory < size) {
			return true;
		}
		return false;
	}
	
	public final long estimateUsableMemory() {
		long minimumTotal = getTotalMemory();
		long free = getFreeMemory();
		peakTotalMemory = (peakTotalMemory > minimumTotal) ? peakTotalMemory : minimumTotal;
		// Usable memory is peak minus used. With peak 4 MiB, total 3 MiB and free 1 MiB, 2 MiB is
		// used and 2 MiB is returned.
		return (peakTotalMemory - (minimumTotal - free));
	}
	
	public static boolean isSamsungM8800() {
		return singleton.hasCapability(30);
	}
	
	public static boolean hasAmpleMemory() {
		return singleton.hasCapability(29);
	}

	public final String describePlatform() {
		String name = "";
        try {
            // A vendor outside VENDOR_NAMES returns the raw platform string instead of a short
            // name.
            if ((vendorIndex < 0) || (vendorIndex >= VENDOR_NAMES.length)) {
                return platform;
            }
            // A known, non-empty platform name wins: Nokia with index 3 gives "S60". Sony Ericsson
            // with index -1 falls back to "SE".
            if ((uiLibIndex >= 0) && (uiLibIndex < PLATFORM_NAMES.length)) {
                name = PLATFORM_NAMES[uiLibIndex];
                if (StringUtil.isEmpty(name)) {
                    name = VENDOR_NAMES[vendorIndex];
                }
            } else {
                name = VENDOR_NAMES[vendorIndex];
            }
        } catch (Exception e) {}
        return name;
	}
}
