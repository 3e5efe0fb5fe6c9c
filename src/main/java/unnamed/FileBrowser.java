/*
 * Shows a file browser as a rendered document and performs file operations on the entries the user
 * selects. A mode fixed at construction decides the role: mode 0 manages files (open, delete, copy
 * and paste, rename, properties), mode 1 confirms the current folder, and mode 2 picks a file for
 * a form field on the parent window. Directory loads start on a Worker with this browser, a page
 * and a path, and the page is rendered at once. showDirectory then lists the folder, or the roots
 * at "/", and fills the page with rows of the form {label, name, flags}. Selection, keys and menu
 * codes resolve through those rows, and the current folder lives in name. The static lastPath
 * carries the last folder to the next browser opened in mode 0 with storage type 0.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each entry row is an Object[] {label, name, byte[]{kind, flags}}, where kind is 1 for a folder
 * and 0 for a file. The "..." row carries flags 3, root and folder rows carry 1, and file rows
 * carry 0. The bit tests with 1 and 2 in the code below read this second byte.
 */
public final class FileBrowser extends NodeBase
{
    /**
     * Confirms the rename form. onCommand treats it as the signal to read the "n" and "h" fields
     * built by runCommand code 24.
     */
    private SoftKey renameItem = null;
    /**
     * Leaves the rename form or the properties page and returns to the listing.
     */
    private SoftKey backItem = null;
    /**
     * Holds {newName, path} from onCommand until the rename Worker calls commitRename, which reads
     * index 1 as the path and index 0 as the new name.
     */
    private Object renameArgs = null;
    /**
     * Full path of the entry marked by the copy command (code 23). copyPending reads it as the
     * source.
     */
    private String pendingSource = null;
    /**
     * Bare name of the copied entry, appended to the current folder by copyPending to form the
     * target. It also acts as the "something to paste" flag checked by hasPendingName.
     */
    private String pendingName = null;
    /**
     * Starting folder for the next mode-0, storage-type-0 browser. rememberPath writes it, and the
     * static initializer sets it to "/".
     */
    public static String lastPath;
    private byte mode = 0;
    private byte storageType = 0;
    /**
     * Shortcut rows shown above the listed roots when the browser is at "/". They are built once
     * per instance by loadRoots.
     */
    private Vector roots;

    /**
     * @param mode 0 browses and manages files, 1 picks a folder, 2 picks a file
     * @param storageType selects which remembered start folder is used (0 or 1)
     */
    public FileBrowser(Screen screen, ScreenWindow screenWindow, int mode, int storageType)
    {
        // name begins at "/" and keeps that value when storageType is neither 0 nor 1 in mode 0 or
        // mode 1.
        super(screen, screenWindow);
        this.mode = (byte)mode;
        this.storageType = (byte)storageType;
        name = "/";
        //set command button
        if(this.mode == 0)
        {
            if(this.storageType == 0)
                name = lastPath;
            else if(this.storageType == 1)
                name = DownloadScreen.savedPagesFolder;
            
            owner = new SoftKey(Strings.get(3), (short)-1);
            prev = new SoftKey(Strings.get(8), (short)-1);
            renameItem = new SoftKey(Strings.get(29), (short)-1);
            backItem = new SoftKey(Strings.get(116), (short)-1);
            menu = new Menu(10, -121, this.screen);
            // The same condition gates opening a file in handleSelect, so the menu item and the
            // FIRE action appear together.
            if(DeviceProfile.hasContentHandler() || this.storageType == 1) //the Download item is not always offered
                menu.addItem(Strings.get(4), (byte)104, null);
            menu.addItem(Strings.get(497), (byte)21, null);
            menu.addItem(Strings.get(498), (byte)23, null);
            menu.addItem(Strings.get(500), (byte)24, null);
            menu.addItem(Strings.get(502), (byte)25, null);
            menu.addItem(Strings.get(499), (byte)3, null);
            menu.addItem(Strings.get(512), (byte)101, null);
            // Called after name is set, because setSoftKeys hides the left key whenever name is
            // "/".
            setSoftKeys(owner, prev);
        }else{
            if(this.mode == 1)
            {
                if(this.storageType == 0)
                    name = DownloadScreen.downloadFolder;
                else if(this.storageType == 1)
                    name = DownloadScreen.savedPagesFolder;
                owner = new SoftKey(Strings.get(3), (short)-1);
                prev = new SoftKey(Strings.get(8), (short)-1);
                buildMenu(1);
                setSoftKeys(owner, prev);
            } else
            if(this.mode == 2)
            {
                name = DownloadScreen.downloadFolder;
                owner = new SoftKey(Strings.get(3), (short)-1);
                prev = new SoftKey(Strings.get(8), (short)-1);
                buildMenu(2);
                setSoftKeys(owner, prev);
            }
        }
        
        
        // Root shortcuts depend only on the device and system properties, so they are read once
        // here and reused on every return to "/".
        roots = loadRoots();
    }

    public final void setSoftKeys(SoftKey leftCommand, SoftKey rightCommand)
    {
        // At the root the left soft key is removed and only the right one stays.
        if(isRootPath())
        {
        	window.updateCommands(null, rightCommand);
            return;
        } else
        {
        	window.updateCommands(leftCommand, rightCommand);
            return;
        }
    }

    public final void open(Document page)
    {
        // Loads whatever folder the constructor or a later navigation left in name.
        loadDirectory(page, name);
    }

    private final boolean isRootPath()
    {
        return "/".equals(name);
    }

    private void loadDirectory(Document doc, String path)
    {
        // A null page is replaced by a fresh document, so the Worker and renderDocument always get
        // a real page.
        Document page = doc;
        if(page == null)
        {
        	page = Document.create();
        }
        // The Worker gets the same browser, document and path that showDirectory takes as
        // parameters. The empty page is rendered straight away and filled in later.
        new Worker(20, new Object[] {this, page, path}).start();
        window.renderDocument(page);
    }

    public final void showDirectory(Document doc, String path)
    {
        String[] entries = null;
        FileConnection fileConnection = null;
        
		
		// The finally block below runs on every exit, including the early returns. It always bumps
		// changeCount, restores the display and closes any open connection.
		try
        {
            try
            {
                // A folder that cannot be opened or listed, or that lists as null, falls back to
                // the root listing instead of failing.
                if(!"/".equals(path))
                {
                	fileConnection = FileConnection.open(path, Connector.READ_WRITE);
                    try
                    {
						if(fileConnection != null)
							entries = fileConnection.listEntries();
                    }
                    catch(Exception exception)
                    {
                        path = "/";
                    }
					
                    if(entries == null)
                        path = "/";
                }
				
                if("/".equals(path))
                {
					// Roots are listed through a connection opened with a null path and mode -1,
					// which is a separate connection from the folder connection closed in finally.
					FileConnection rootConnection = FileConnection.open(null, -1);
                    entries = rootConnection != null ? rootConnection.listRoots() : null;
                }
				
                // Neither the folder nor the roots could be listed. The message depends on whether
                // the device reports file-connection support, and rememberPath then closes this
                // browser.
                if(entries == null)
                {
					if(!DeviceProfile.hasFileConnection())
					{
						screen.showMessage(new StringBuffer().append(Strings.get(88)).append(Strings.get(523)).toString());
					}
					else
					{
						screen.showFailure();
					}
					
					rememberPath();
					return;
                }
                // name changes only after a listing succeeded, so a failed navigation keeps the
                // previous folder as current.
                name = path;
                if(doc == null)
                {
                	doc = Document.create();
                }
                doc.setMode(1);
                doc.setUrl("ext:fls");
                doc.enableBit(10);
                doc.enableBit(9);
                doc.enableBit(15);
                doc.stateFlags |= 8;
                doc.addMark(2);
                doc.startRecording();
                doc.finishNode();
                // Rows span the screen minus the document's left margin on both sides. For
                // example, a width of 240 with left 4 gives 232. The height is one text line plus
                // 4 pixels.
                int rowWidth = Screen.screenWidth - ((doc.left << 1));
                int rowHeight = StringUtil.fontHeight(Screen.fontFace);
                rowHeight += 4;
                doc.kind = 0;
                // A non-root folder gets a "..." row with flags 3 as its first entry. handleSelect
                // turns that row into a step up, and canModify refuses to act on it.
                if(!isRootPath())
                    ScreenWindow.addRow(doc, 57, rowWidth, rowHeight, new Object[] {
                        "...", "...", new byte[] {
                            1, 3
                        }
                    });
                else
                    for(int k = 0; k < roots.size(); k++)
                    {
                        Object[] rootRow = (Object[])roots.elementAt(k);
                        ScreenWindow.addRow(doc, 57, rowWidth, rowHeight, rootRow);
                    }

                // Storage type 1 lists folders and ".uhtml" files only, in listing order rather
                // than grouped.
                if(storageType == 1)
                {
                	for(int l = 0; entries != null && l < entries.length; l++)
                    {
                        String entry = entries[l];
                        byte isFile = (byte)(!entry.endsWith("/") ? 1 : 0);
                        if(isFile != 0 && !entry.endsWith(".uhtml"))
                            continue;
                        // Entries holding a '/' anywhere but the last character are nested paths
                        // and are skipped. The trailing '/' of a folder is stripped for display
                        // and added back by navigateTo.
                        int slash = entry.indexOf('/', 0);
                        if(slash >= 0 && slash < entry.length() - 1)
                            continue;
                        if(isFile == 0)
                            entry = entry.substring(0, entry.length() - 1);
                        ScreenWindow.addRow(doc, 57, rowWidth, rowHeight, new Object[] {
                            entry, entry, new byte[] {
                                isFile == 0 ? (byte)1 : 0, isFile == 0 ? (byte)1 : 0
                            }
                        });
                    }

                } else
                {
                    // folders in the first pass, files in the second
                    for(int pass = 0; pass < 2; pass++)
                    {
                    	for(int k1 = 0; entries != null && k1 < entries.length; k1++)
                        {
                            String entry = entries[k1];
                            byte isFile = (byte)(!entry.endsWith("/") ? 1 : 0);
                            // Pass 0 keeps only folders (ending in '/') and pass 1 only files, so
                            // all folders are listed before any file.
                            if(isFile != 0 && pass == 0 || isFile == 0 && pass == 1)
                                continue;
                            int slash = entry.indexOf('/', 0);
                            if(slash >= 0 && slash < entry.length() - 1)
                                continue;
                            if(isFile == 0)
                                entry = entry.substring(0, entry.length() - 1);
                            ScreenWindow.addRow(doc, 57, rowWidth, rowHeight, new Object[] {
                                entry, entry, new byte[] {
                                    isFile == 0 ? (byte)1 : 0, isFile == 0 ? (byte)1 : 0
                                }
                            });
                        }

                    }

                }
                doc.closeCurrent();
                doc.stopRecording();
                doc.resolveWith(true, -1);
                // Re-evaluated now that name may have changed between root and non-root, to show
                // or hide the left soft key.
                setSoftKeys(owner, prev);
            }
            catch(Exception exception)
            {
                // Any other failure also closes the browser. Exceptions whose text contains
                // "securityexception" get the same message as the no-file-connection case above.
                rememberPath();
                if(exception.toString().toLowerCase().indexOf("securityexception") != -1)
                {
                    screen.showMessage((new StringBuffer()).append(Strings.get(88)).append(Strings.get(523)).toString());
                    return;
                }
                screen.showFailure();
                return;
            }
        }
        finally
        {
            doc.changeCount++;
            window.restoreDisplay();
            try
            {
                if(fileConnection != null && !fileConnection.isClosed())
                    fileConnection.close();
            }
            catch(Exception exception2) { }
        }
    }

    public final void onCommand(SoftKey command)
    {
        if(command == null)
            return;
        // The left key opens the window's popup rather than acting directly.
        if(command == owner)
        {
            window.popup.show(window);
            window.restoreDisplay();
            return;
        }
        // The right key works in stages. It first closes an open popup, then goes up one folder,
        // and only at "/" does it store the path and leave the browser.
        if(command == prev)
        {
            if(window.popup != null && window.popup.state == 1)
            {
                window.popup.close();
                window.restoreDisplay();
                return;
            }
            if(!isRootPath())
            {
                navigateTo(null);
                return;
            }
            rememberPath();
            screen.navigateBack();
            return;
        }
        if(command == backItem)
        {
            setSoftKeys(owner, prev);
            window.switchView((byte)-1);
            return;
        }
        // Only acts when the focused page is the rename form from code 24 and its collected fields
        // are "n" (new name) and "h" (full path) with values present. Otherwise the key does
        // nothing.
        if(command == renameItem)
        {
            Document focus = window.getDocument();
            String[][] values = focus.controller.collectFields();
            // first row holds the field keys, second row their values
            if(focus.url.equals("ext:fls-rename") && values != null && values[0][0] != null && values[0][0].equals("n")
                    && values[0][1] != null && values[0][1].equals("h") && values[1][0] != null && values[1][1] != null)
            {
                String newName = values[1][0];
                String path = values[1][1];
                renameArgs = new String[] {newName, path};
                // The rename runs on a Worker. commitRename consumes renameArgs afterwards.
                new Worker(6, this).start();
            }
            return;
        }
        // Commands this browser does not own are passed to the window.
        if(command != null && window != null)
            window.dispatchCommand(command);
    }

    public final void rememberPath()
    {
        // Keeps the current folder for the next browser in mode 0 with storage type 0, then
        // destroys this window.
        lastPath = name;
        window.destroy();
    }

    private boolean hasSelection()
    {
        // A row is selected only when the focused document reports a match node and a match index.
        Document focus = window.getDocument();
        if(focus.matchNode != null && focus.matchIndex != -1)
            return true;
        return false;
    }

    private String getFullPath()
    {
        // name ends in '/' for any folder reached through navigateTo, so appending the bare entry
        // name gives its path.
        return new StringBuffer().append(name).append(getSelectedName()).toString();
    }

    private String getSelectedName()
    {
        // The row's index 0 is its label, which equals the stored name for listed entries. For
        // root shortcut rows it is the display label.
        return (String)getSelectedObject(getSelectedData())[0];
    }

    public final void runCommand(byte code)
    {
        
		switch(code)
		{
		  case 1:
			// Code 1 behaves like pressing FIRE on the current row.
			onKey(Canvas.FIRE, new int[1]);
			return;

		  // Delete: needs a selected row that canModify accepts. Worker 7 is started only when
		  // window.ask returns false. When ask returns true the case stops here.
		  case 21: // '\025'
			if(!hasSelection())
				return;
			if(!canModify())
				return;
			  
			if(!window.ask(
					  (byte)-121,
					  code,
					  null
					  ))
				{
					new Worker(7, this).start();
					return;
				}
			  
			break;
			
		  // Confirms the current folder in mode 1. It hands the folder to the parent window and
		  // stores it as the download or saved-pages folder by storage type. Other modes just go
		  // back.
		  case 100: // 'd'
			if (mode == 1)
			{
				window.parentWindow.setCurrentPath(name);
				rememberPath();
			  
				if (storageType == 0)
					DownloadScreen.downloadFolder = name;
				else if (storageType == 1)
					DownloadScreen.savedPagesFolder = name;
				
			}
			screen.navigateBack();
			return;
			
		  // Leaves the browser and keeps the current folder.
		  case 101: // 'e'
			rememberPath();
			screen.navigateBack();
			return;
			
		  // Picks a file in mode 2. The flags test with 1 rejects folder and root rows, whose flag
		  // byte is 1 or 3.
		  case 102: // 'f'
			if(!hasSelection())
				return;
			if(!canModify())
				return;
			int flags = getSelectedFlags();
			boolean canPick;
			if(flags == -1)
				canPick = false;
			else
				canPick = !StringUtil.hasBit(flags, 1);
			if(!canPick)
				return;
			if(mode == 2)
			{
				if(screen != null)
				{
					Document focus = window.parentWindow.getDocument();
					String accept = focus.getFieldName();
					// -1 from the parent field means no size limit. fileSize also gives -1 on
					// failure, which passes the check. For example, a limit of 100000 against a
					// 150000-byte file shows the size message with the formatted limit.
					int maxSize = focus.getFieldValue();
					String path = getFullPath();
					if(maxSize != -1 && maxSize < fileSize(path))
					{
						window.showMessages(new String[] {
							StringUtil.concat(Strings.get(160), StringUtil.formatSize(maxSize))
						});
					}
					else if(StringUtil.hasText(accept) && (FileConnection.extension(path).length() < 2 || StringUtil.indexOf(accept, FileConnection.extension(path).substring(1), 0) == -1))
					{
						window.showMessages(new String[] {
							Strings.get(161)
						});
					} else
					{
						// On success the chosen path is written into the parent form's field and
						// its folder becomes the download folder.
						focus.setCursorChars(path.toCharArray());
						DownloadScreen.downloadFolder = name;
						rememberPath();
					}
				} else
				{
					rememberPath();
				}
			}
			screen.navigateBack();
			return;

		  // Cancel for mode 2: clears the active window's status and closes without navigating
		  // back.
		  case 103: // 'g'
			if(screen != null)
				screen.activeWindow().setStatus("");
			rememberPath();
			return;

		  // Same action as selecting the row with FIRE.
		  case 104: // 'h'
			handleSelect();
			break;

		  // Paste is offered only after a copy has set pendingName. The copy itself runs on Worker
		  // 5.
		  case 3: // '\003'
			if(!hasPendingName())
			{
				screen.showMessage(Strings.get(511));
				return;
			} else
			{
				new Worker(5, this).start();
				return;
			}

		  // Copy only records the source. No bytes move until paste, and pasting into "/" is
		  // refused by copyPending.
		  case 23: // '\027'
			if(!hasSelection())
				return;
			boolean canCopy = false;
			int entryFlags = getSelectedFlags();
			if(entryFlags == -1)
				canCopy = false;
			if(!StringUtil.hasBit(entryFlags, 1))
				canCopy = true;
			if(!canCopy)
			{
				screen.showFailure();
				return;
			} else
			{
				// The source path is taken now, so later navigation does not change what gets
				// pasted.
				pendingSource = getFullPath();
				pendingName = getSelectedName();
				screen.showMessage(Strings.get(510));
				return;
			}

		  // Builds a small form with the URL "ext:fls-rename". Field "n" holds the current name
		  // and a plain entry "h" holds the full path, which is what onCommand later checks for.
		  case 24: // '\030'
			if(!hasSelection())
				return;
			if(!canModify())
				return;
			Document renameForm = Document.create();
			try
			{
				renameForm.setUrl((new StringBuffer()).append("ext:fls").append("-rename").toString());
				renameForm.setMode(1);
				renameForm.startRecording();
				renameForm.finishNode();
				renameForm.setTitle(Strings.get(500));
				char[] pathChars = getFullPath().toCharArray();
				renameForm.appendChars(pathChars);
				renameForm.appendLineBreak();
				renameForm.appendStyled(0, "n", null, getSelectedName(), null, Screen.fontFace, 4, 512, -1, 2, 1, false);
				renameForm.appendPlainEntry(StringUtil.toBytes("h"), null, 
						StringUtil.toBytes(getFullPath()), 0);
				renameForm.resolveWith(true, -1);
				renameForm.closeCurrent();
				renameForm.stopRecording();
				window.renderDocument(renameForm);
				// Swaps the soft keys to confirm and back while the form is shown.
				window.updateCommands(renameItem, backItem);
			}
			catch(Exception exception2) { }
			finally
			{
				window.restoreDisplay();
			}
			return;

		  // Builds a read-only properties page for the selected entry with the URL
		  // "ext:fls-attribute": name, containing folder, size, modified time and the read, write
		  // and hidden states.
		  case 25: // '\031'
			if(!hasSelection())
				return;
			if(!canModify())
				return;
			Document propertiesPage = Document.create();
			propertiesPage.setMode(1);
			FileConnection fileConnection = null;
			try
			{
				propertiesPage.setUrl((new StringBuffer()).append("ext:fls").append("-attribute").toString());
				propertiesPage.startRecording();
				propertiesPage.finishNode();
				propertiesPage.setTitle(Strings.get(502));
				propertiesPage.addTextOp("background-color:#1874CD;");
				propertiesPage.appendSeparator();
				propertiesPage.appendChars(StringUtil.concat(Strings.get(509), ":").toCharArray());
				propertiesPage.closeCurrent();
				propertiesPage.appendChars(getSelectedName().toCharArray());
				propertiesPage.appendLineBreak();
				propertiesPage.addTextOp("background-color:#1874CD;");
				propertiesPage.appendSeparator();
				propertiesPage.appendChars(StringUtil.concat(Strings.get(503), ":").toCharArray());
				propertiesPage.closeCurrent();
				propertiesPage.appendChars(name.toCharArray());
				propertiesPage.appendLineBreak();
				// Opened after the name and folder lines are appended. If opening fails, the catch
				// shows a failure instead of a partial page.
				fileConnection = FileConnection.open(getFullPath(), Connector.READ_WRITE);
				propertiesPage.addTextOp("background-color:#63B8FF;");
				propertiesPage.appendSeparator();
				propertiesPage.appendChars(StringUtil.concat(Strings.get(504), ":").toCharArray());
				propertiesPage.closeCurrent();
				// Folders report getFolderSize and files getFileSize. Both are cast to int before
				// formatting.
				propertiesPage.appendChars(StringUtil.formatSize((int) (fileConnection.isDirectory() ? fileConnection.getFolderSize() : fileConnection.getFileSize())).toCharArray());
				propertiesPage.addTextOp("width:100%");
				propertiesPage.appendRule();
				propertiesPage.appendChars(StringUtil.concat(Strings.get(505), ":").toCharArray());
				propertiesPage.appendChars(StringUtil.formatTime(-1, fileConnection.getLastModified()).toCharArray());
				propertiesPage.addTextOp("width:100%");
				propertiesPage.appendRule();
				propertiesPage.appendChars(StringUtil.concat(Strings.get(506), ":").toCharArray());
				propertiesPage.appendChars((fileConnection.canRead() ? Strings.get(150) : Strings.get(151)).toCharArray());
				propertiesPage.appendLineBreak();
				propertiesPage.appendChars(StringUtil.concat(Strings.get(507), ":").toCharArray());
				propertiesPage.appendChars((fileConnection.canWrite() ? Strings.get(150) : Strings.get(151)).toCharArray());
				propertiesPage.appendLineBreak();
				propertiesPage.appendChars(StringUtil.concat(Strings.get(508), ":").toCharArray());
				propertiesPage.appendChars((fileConnection.isHidden() ? Strings.get(150) : Strings.get(151)).toCharArray());
				propertiesPage.appendLineBreak();
				propertiesPage.closeCurrent();
				propertiesPage.stopRecording();
				window.renderDocument(propertiesPage);
				// Only a back key is shown, because the page has nothing to confirm.
				window.updateCommands(null, backItem);
			}
			catch(Exception exception3) {
				screen.showFailure();
			}
			finally
			{
				try
				{
					if(fileConnection != null && !fileConnection.isClosed())
						fileConnection.close();
				}
				catch(Exception exception4) { }
				window.restoreDisplay();
			}
			return;

		  default:
			break;
		}
		
    }

    /**
     * Reloads the current folder either way, so a pasted entry appears, then reports the result.
     */
    public final void paste()
    {
        if(copyPending())
        {
        	// navigateTo("") adds nothing to name, so this reloads the same folder.
        	navigateTo("");
            screen.showMessage(Strings.get(515));
            return;
        } else
        {
        	navigateTo("");
            screen.showFailure();
            return;
        }
    }

    /**
     * True only when a copy left a non-empty pendingName.
     */
    public final boolean hasPendingName()
    {
        if(pendingName != null && pendingName.length() > 0)
            return true;
        else
            return false;
    }

    /**
     * Streams one file or in-memory photo to out in 10240-byte chunks and reports progress through
     * loader. Reading stops at end of input or once loader stops running. Every Throwable is
     * swallowed, so callers see only how much reached out.
     */
    public final static void copyContent(String path, OutputStream out, PageLoader loader, Document page, int partIndex, int partCount, boolean isPhoto)
    {
        FileConnection fileConnection = null;
        ByteArrayInputStream bytes = null;
        InputStream in = null;
        int sent = 0;
        long lastReport = 0L;
        byte[] data = null;
        try
        {
            if(isPhoto)
            {
                if(page != null && page.photos != null)
                {
                    int pngIndex = path.indexOf(".png");
                    int photoIndex = (new Integer(path.substring("photo://UC_Photo_".length(), pngIndex))).intValue();
                    data = (byte[])page.photos.elementAt(photoIndex);
                }
                if(data != null)
                {
                    bytes = new ByteArrayInputStream(data);
                    in = new DataInputStream(bytes);
                }
            } else
            {
                fileConnection = FileConnection.open(path, Connector.READ_WRITE);
                // Directories and missing files leave in as null, so nothing is written.
                if(!fileConnection.isDirectory() && fileConnection.exists())
                    in = fileConnection.openInput();
            }
            if(in != null)
            {
                byte[] buffer = new byte[10240];
                StringBuffer progress = new StringBuffer(Strings.get(99));
                long size = 0L;
                if(isPhoto)
                    size = data.length;
                else
                    size = fileConnection.getFileSize();
                
                int read;
                // The running check follows each read, so a cancelled load stops before writing
                // that chunk.
                while((read = in.read(buffer)) != -1 && loader.isRunning())
                {
                    out.write(buffer, 0, read);
                    sent += read;
                    // report progress at most once a second
                    if(System.currentTimeMillis() - lastReport > 1000L)
                    {
                        // Resets the text to the base label before rebuilding it. With partIndex 0
                        // and partCount 3 it reads "<label> [1/3] sent/size".
                        progress.setLength(Strings.get(99).length());
                        if(partCount > 1)
                            progress.append(" [").append(partIndex + 1).append('/').append(partCount).append("] ");
                        progress.append(StringUtil.formatSize(sent)).append('/').append(StringUtil.formatSize(size));
                        String status = progress.toString();
                        if(loader.isRunning())
                            loader.setStatus(status);
                        lastReport = System.currentTimeMillis();
                    }
                }
                
                // Runs after a completed or stopped copy loop, not after an exception.
                DeviceProfile.runGarbageCollector();
            }
        }
        catch(Throwable ignored) { }
        finally
        {
            if(in != null){
            	
                try
                {
                	in.close();
                }
                catch(Exception exception) { }
            }
            if(bytes != null){
            	
                try
                {
                	bytes.close();
                }
                catch(IOException ioexception) { }
            }
            if(fileConnection != null && !fileConnection.isClosed()){
                try
                {
					fileConnection.close();
                }
                catch(Exception exception1) { }
            }
        }
    }

    /**
     * Copies the pending source into the current folder under its own name, in 1024-byte chunks.
     * Returns true only when the whole copy finished without an exception.
     */
    private final boolean copyPending()
    {
        boolean copied = false;
        // Nothing is pasted at "/" or without a pending copy, and the result stays false.
        if(pendingName != null && pendingName.length() != 0 && !isRootPath())
        {
            FileConnection source = null;
            FileConnection target = null;
            OutputStream out = null;
            InputStream in = null;
            try
            {
                target = FileConnection.open((new StringBuffer()).append(name).append(pendingName).toString(), Connector.READ_WRITE);
                source = FileConnection.open(pendingSource, Connector.READ_WRITE);
                // The finally block still closes both connections after this early return.
                if(target.exists()) // an existing file is not overwritten (nor a file pasted onto itself)
                    return false;
                if(!target.exists())
                    target.create();
                in = source.openInput();
                out = target.openOutput();
                byte[] buffer = new byte[1024];
                int read;
                while((read = in.read(buffer, 0, buffer.length)) > 0) 
                	out.write(buffer, 0, read);
                
                // Closed here before copied is set, so a failing close counts as a failed copy.
                // The finally block closes them again and ignores errors.
                in.close();
                out.close();
				copied = true;
            }
            catch(Exception exception)
            {
            	copied = false;
            }
            finally
            {
                try
                {
                    if(in != null)
                        in.close();
                }
                catch(Exception exception1) { }
                try
                {
                    if(out != null)
                        out.close();
                }
                catch(Exception exception2) { }
                try
                {
                    if(source != null && !source.isClosed())
                        source.close();
                }
                catch(Exception exception3) { }
                try
                {
                    if(target != null && !target.isClosed())
                        target.close();
                }
                catch(Exception exception4) { }
            }
        }
        return copied;
    }

    /**
     * Runs on the rename Worker. renameArgs must already be set by onCommand.
     */
    public final void commitRename()
    {
        // args[1] is the full path and args[0] is the new name, matching the order stored in
        // onCommand.
        String[] args = (String[])renameArgs;
        if(renameFile(args[1], args[0]))
        {
        	navigateTo("");
            screen.showSuccess();
            return;
        } else
        {
        	navigateTo("");
            screen.showFailure();
            return;
        }
    }

    /**
     * Renames the entry at path. Returns false when either string lacks text or any step throws,
     * and always closes the connection.
     */
    public final static boolean renameFile(String path, String newName)
    {
        boolean renamed = false;
        FileConnection fileConnection = null;
        try
        {
            if(StringUtil.hasText(path) && StringUtil.hasText(newName))
            {
                // Names longer than 200 characters are cut to their first 200.
                if(newName.length() > 200)
                    newName = newName.substring(0, 200);
                fileConnection = FileConnection.open(path, Connector.READ_WRITE);
                fileConnection.rename(newName);
                renamed = true;
            }
        }
        catch(Exception exception)
        {
            renamed = false;
        }
        finally
        {
            try
            {
                if(fileConnection != null && !fileConnection.isClosed())
                    fileConnection.close();
            }
            catch(Exception exception2) { }
        }
        return renamed;
    }

    /**
     * Deletes the selected entry, reloads the folder and reports the result.
     */
    public final void deleteCurrent()
    {
        if(deleteFile(getFullPath()))
        {
        	navigateTo("");
            screen.showSuccess();
            return;
        } else
        {
        	navigateTo("");
            screen.showFailure();
            return;
        }
    }

    /**
     * Starts as true, so only an exception turns the result into false.
     */
    public final static boolean deleteFile(String path)
    {
        boolean deleted = true;
        FileConnection fileConnection = null;
        try
        {
            fileConnection = FileConnection.open(path, Connector.READ_WRITE);
            fileConnection.delete();
        }
        catch(Exception exception)
        {
            deleted = false;
        }  
        finally
        {
            try
            {
                if(fileConnection != null && !fileConnection.isClosed())
                    fileConnection.close();
            }
            catch(Exception exception2) { }
        }
        return deleted;
    }

    /**
     * Keys go first to an open popup, then to an open overlay, before the browser handles them.
     */
    public final void onKey(int key, int[] keyState)
    {
        if(window.popup != null && window.popup.state == 1)
        {
        	window.popup.keyPressed(key);
            return;
        }
        if(window.overlay != null && window.overlay.state == 1)
        {
        	window.overlay.keyPressed(key);
            return;
        }
		switch(key)
		{
		  // Key -8 runs the delete command (code 21) and then leaves the browser.
		  case -8:
			runCommand((byte)21);
			screen.navigateBack();
			return;
			
		  case -7:
			onCommand(window.getRightCommand());
			return;

		  case -6:
			onCommand(window.getLeftCommand());
			return;

		  // handleSelect returns false when the focus is not an entry row. The key then falls
		  // through to the window's default handling.
		  case Canvas.FIRE:
		  case Canvas.KEY_NUM5:
			if(!handleSelect())
				break;
			return;

		  default:
			break;
		}
		window.dispatchAction(key, keyState);
    }

    /**
     * Refuses rows whose flags are -1 and rows with the 2 bit, such as the "..." row with flags 3.
     */
    public final boolean canModify()
    {
        boolean modifiable = true;
        int flags = getSelectedFlags();
        if(flags == -1)
            modifiable = false;
        if(StringUtil.hasBit(flags, 2))
            modifiable = false;
        return modifiable;
    }

    private final int getSelectedFlags()
    {
        // Second byte of the selected row's flag array.
        return ((byte[])getSelectedObject(getSelectedData())[2])[1];
    }

    /** @return node data of selected entry */
    private byte[] getSelectedData()
    {
        // Returns null unless the focused document's match node and index point at a valid child
        // that matchesAt accepts.
        Document focus = window.getDocument();
        LayoutNode node = focus.matchNode;
        int i = focus.matchIndex;
        if(node == null || i < 0 || i >= node.childCount || !focus.matchesAt(node, i))
            return null;
        
        byte[] data = null;
        if(node != null && i != -1)
        {
            // A child is either a raw byte[] or a LayoutNode carrying its own node data.
            if(node.children[i] instanceof byte[])
                data = (byte[])node.children[i];
            else
                data = ((LayoutNode)node.children[i]).nodeData;
        }
        return data;
    }

    /**
     * Find the entry row {label, name, flags} referenced by given node data
     */
    private Object[] getSelectedObject(byte[] data)
    {
        // The node data stores the row's index under ScreenWindow.indexKey, and that index selects
        // the row from the document's pendingObjects.
        Document focus = window.getDocument();
        int index = LayoutNode.readField(data, ScreenWindow.indexKey, 0);
        return (Object[])focus.pendingObjects.elementAt(index);
    }

    /**
     * Handle selection event
     */
    private boolean handleSelect()
    {
        // With no selected row the event counts as handled.
        byte[] data = getSelectedData();
        if(data == null)
            return true;
        // 57 is the row kind passed to ScreenWindow.addRow for every entry, so other kinds are
        // left to the window.
        if(data[0] != 57)
            return false;
        
        Object[] row = getSelectedObject(data);
        byte[] entryFlags = (byte[])row[2];
        
        // A folder entry opens that folder; the ".." entry goes up one level.
        if(entryFlags[0] == 1)
        {
            // The 2 bit marks the "..." row, which moves up one folder.
            if(StringUtil.hasBit(entryFlags[1], 2))
            	navigateTo(null);
            else
            	navigateTo((String)row[1]);
        } else
        // A file entry is picked or opened, depending on the mode.
        if(entryFlags[0] == 0)
        {
            // A file row is confirmed in mode 1, picked in mode 2, or opened through
            // DownloadScreen in mode 0 under the same condition that adds the open menu item.
            if(mode == 1)
            	runCommand((byte)100);
            else if(mode == 2)
            	runCommand((byte)102);
            else if(mode == 0 && (DeviceProfile.hasContentHandler() || storageType == 1))
            	(new DownloadScreen(screen)).openFile(getFullPath(), this);
        }
        return true;
    }

    /**
     * With null it goes up one folder and does nothing at "/". Otherwise it appends folder to name
     * and adds a trailing '/' when missing. "" reloads the current folder.
     */
    private void navigateTo(String folder)
    {
        StringBuffer path = new StringBuffer(30);
        if(folder == null)
        {
            if(isRootPath())
                return;
            path.append(parentPath(name));
        } else
        {
            path.append(name).append(folder);
            if(!"".equals(folder) && !folder.endsWith("/"))
                path.append('/');
        }
        loadDirectory(null, path.toString());
    }

    /**
     * Cuts the path after its second-to-last '/'. For "E:/Music/", the '/' at 8 raises i to 1, the
     * '/' at 2 stops the scan with i = 2, and the result is "E:/".
     */
    private static String parentPath(String path)
    {
        int i = 0;
        String parent = path;
        for(int j = path.length() - 1; j >= 0; j--)
        {
            if(path.charAt(j) != '/')
                continue;
            if(i == 1)
            {
                i = j;
                break;
            }
            i++;
        }

        if(i >= 0)
            parent = parent.substring(0, i + 1);
        return parent;
    }

	
    /**
     * Paints one entry row: an icon by row kind, then the label clipped with "...". Geometry is
     * packed in data, with x and width in the high 12 bits and y and height in the low 20 bits at
     * offsets 1 and 5.
     */
    public static boolean paintItem(Painter g, Document page, byte[] data, Object item)
    {
		int x = LayoutNode.unpackHigh12(data, 1);
        int y = LayoutNode.unpackLow20(data, 1) + 2;
        int w = LayoutNode.unpackHigh12(data, 5);
        int h = LayoutNode.unpackLow20(data, 5);
		
        // Centres a 15-pixel icon vertically: (h - 15) >> 1, so h = 20 puts it 2 pixels below y.
        int iconY = y + (h - 15 >> 1);
		
        Object[] row = (Object[])item;
        String label = (String)row[0];
        byte[] entryFlags = (byte[])row[2];
        Image icon = null;
		
        if(entryFlags[0] == 1)
        {
            // Icon 27 marks folder rows with the 2 bit (the "..." row), icon 26 marks other
            // folders and icon 28 marks files.
            if(StringUtil.hasBit(entryFlags[1], 2))
                icon = SettingsStore.getIcon(27);
            else
                icon = SettingsStore.getIcon(26);
        } else if(entryFlags[0] == 0)
        {
            icon = SettingsStore.getIcon(28);
        }
		
		if(icon != null)
            g.drawImage(icon, x, iconY, Graphics.TOP | Graphics.LEFT);
        g.setColor(SettingsStore.colorTable[250]);
        g.setFontFace(page.fontFace);
        // The label starts 15 pixels right of x (13 for the icon plus 2 of gap) and gets the rest
        // of the row width.
        g.drawTextWithSuffix(label, x + 13 + 2, y, w - 13 - 2, h, 1, 2, "...", true, 0);
        return true;        
    }

    /**
     * Replaces the menu for the picking modes. Mode 1 gets confirm (100) and exit (101). Mode 2
     * gets pick (102), cancel (103) and exit (101).
     */
    private final void buildMenu(int pickMode)
    {
        menu = new Menu(10, -121, screen);
        if(pickMode == 1)
        {
        	menu.addItem(Strings.get(29), (byte)100, null);
        	menu.addItem(Strings.get(512), (byte)101, null);
            return;
        } else if(pickMode == 2)
        {
        	menu.addItem(Strings.get(513), (byte)102, null);
        	menu.addItem(Strings.get(536), (byte)103, null);
        	menu.addItem(Strings.get(512), (byte)101, null);
        }
    }

    /**
     * Builds up to five shortcut rows with folder flags {1, 1} for the root listing. A position
     * whose path stays null adds no row.
     */
    private static Vector loadRoots()
    {
        Vector list = new Vector(5);
        String[] labels = new String[5];
        String[] paths = new String[5];
        // Devices that are neither Nokia nor Sony Ericsson get three fixed "Nand/" folders only
        // when UIQ, and otherwise no shortcuts. The others read the standard fileconn.dir system
        // properties.
        if(!DeviceProfile.isNokia() && !DeviceProfile.isSonyEricsson()) {
        if(DeviceProfile.isUiq())
        {
            labels[0] = Strings.get(531);
            paths[0] = "Nand/picture/";
            labels[1] = Strings.get(532);
            paths[1] = "Nand/music/";
            labels[2] = Strings.get(535);
            paths[2] = "Nand/video/";
        }} else
        {
            labels[0] = StringUtil.readProperty("fileconn.dir.graphics.name");
            paths[0] = StringUtil.readProperty("fileconn.dir.graphics");
            labels[1] = StringUtil.readProperty("fileconn.dir.music.name");
            paths[1] = StringUtil.readProperty("fileconn.dir.music");
            labels[2] = StringUtil.readProperty("fileconn.dir.tones.name");
            paths[2] = StringUtil.readProperty("fileconn.dir.tones");
            labels[3] = StringUtil.readProperty("fileconn.dir.photos.name");
            paths[3] = StringUtil.readProperty("fileconn.dir.photos");
            labels[4] = StringUtil.readProperty("fileconn.dir.videos.name");
            paths[4] = StringUtil.readProperty("fileconn.dir.videos");
            String prefix = "file://";
            try
            {
                int[] fallbackLabels = {
                    531, 532, 533, 534, 535
                };
                for(int i = 0; i < labels.length; i++)
                {
                    // Each label is cut to its last path segment. A null label, or one whose first
                    // character is at or below U+0100, is replaced by the built-in string at the
                    // same position.
                    labels[i] = shortName(labels[i]);
                    if(labels[i] == null || labels[i] != null && labels[i].charAt(0) <= '\u0100')
                        labels[i] = Strings.get(fallbackLabels[i]);
                }

                int prefixLength = prefix.length();
                for(int k = 0; k < paths.length; k++)
                    if(paths[k] != null && paths[k].startsWith(prefix))
                        paths[k] = paths[k].substring(prefixLength + 1);

            }
            catch(Exception ignored) { }
        }
        for(int l = 0; l < labels.length; l++)
            if(paths[l] != null)
                list.addElement(new Object[] {
                    labels[l], paths[l], new byte[] {
                        1, 1
                    }
                });

        return list;
    }

    private static String shortName(String path)
    {
        if(path == null || path.length() <= 1)
            return path;
        String label = path;
        try
        {
            if(label.endsWith("/"))
                label = label.substring(0, label.length() - 1);
            int i = label.lastIndexOf('/');
            if(i >= 0 && i < label.length())
                label = label.substring(i + 1);
        }
        catch(Exception ignored) { }
        return label;
    }

    /**
     * Size in bytes of the file at path, or -1 when opening or reading the size throws.
     */
    private static long fileSize(String path)
    {
        FileConnection fileConnection = null;
		try
        {
            return (fileConnection = FileConnection.open(path, Connector.READ_WRITE)).getFileSize();
        }
        catch(Exception ignored) {
            return -1L;
        }
        finally
        {
            if(fileConnection != null)
                fileConnection.close();
        }
    }

    static
    {
        // The first mode-0 browser with storage type 0 therefore starts at the root listing.
        lastPath = "/";
		
	}
}
