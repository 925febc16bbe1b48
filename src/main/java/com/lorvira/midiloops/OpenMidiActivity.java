/*
 * Shows recently opened MIDI files and folder shortcuts, and reports the user's choice through the
 * static launchRequest callback rather than an Intent result. Action 0 carries a folder path,
 * action 1 a button code, and action 2 a file path with its list index; each of these then
 * finishes with RESULT_CANCELED. When started with data naming a .mid, .kar, .sty or .midi file,
 * onCreate hands the path to MainActivity and closes. midiPaths, launchRequest and the
 * pending-folder fields are static, so they carry state between instances and their callers.
 */
package com.lorvira.midiloops;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

import app.midi.ActionCallback;
import app.midi.ActivityTracker;
import app.midi.ArrayUtil;
import app.midi.AppSettings;
import app.midi.BaseActivity;
import app.midi.FileChooserCallback;
import app.midi.FileUtil;
import app.midi.ItemMenu;
import app.midi.ListPickerCallback;
import app.midi.MenuEntry;
import app.midi.MusicSymbols;
import app.midi.PlaylistsActivity;
import app.midi.StringUtil;

public class OpenMidiActivity extends BaseActivity {
	
	public static Context appContext;
	public static ListPickerCallback launchRequest;
	public static String openWithPath;
	public static ArrayList<String> midiPaths;
	private static File musicDir;
	private static File downloadDir;
	
	private static String pendingDirPath = "";
	private static String pendingDirName = "";
	private static String pendingDirType = "";
	
	/**
	 * The name is later passed to openFolderOrSearch as the folder type, so passing
	 * Environment.DIRECTORY_MUSIC saves a manually located folder as the music folder; onCreate
	 * opens this folder once and clears both fields.
	 */
	public static void setPendingDir(String name, String path) {
		pendingDirPath = path;
		pendingDirName = name;
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resetState();
		openWithPath = null;
		appContext = this;
		setContentView(R.layout.openmidi_activity);
		titleResId = R.string.app_name;
		String path = this.getOpenWithPath();
		if (path!=null) { // check launch with open file?
			log("************@@@@@@@@@@@@@@@@@@@ OpenWith ="+path);
			OpenMidiActivity.openWithPath = path;
			// With a ready presenter, openWithRunnable handles the path at once; otherwise
			// MainActivity is started, and either way this screen finishes without showing its
			// list.
			if (MainActivity.presenter!=null && MainActivity.presenter.isReady()) {
				MainActivity.openWithRunnable.run();
				log("************(MainActivity.presenter!=null");
			}
			else
				openActivity(MainActivity.class);
			finish();
			return;
		}
		if (handleMissing(null,launchRequest))
			return;
		// Created once and kept in a static, so the list persists across openings of this screen.
		if (midiPaths==null)
			midiPaths = new ArrayList<String>();
		findViewById(R.id.layoutLastDir).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press on the last-folder button skips the history and opens the default
				// folder.
				File dir = new File(AppSettings.defaultDirPath);
				openFolder(dir);
				return true;
			}});
		refreshMidiList();
		
		ListView lv = findViewById(R.id.lvMidiFiles);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
	        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
	        	launchRequest.action = 2;
	        	if (position>=0)
	        		launchRequest.path = midiPaths.get(position);
	        	launchRequest.index = position;
	        	launchRequest.run();
		        // The choice has already gone through launchRequest; the empty RESULT_CANCELED
		        // intent only closes the screen.
		        setResult(RESULT_CANCELED,new Intent());
		        finish();
	        }
	    }); 
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, final int position, long arg3) {
				if (position<0) return false;
				try {
					final File file = new File(midiPaths.get(position));
					ArrayList<MenuEntry> items = new ArrayList<MenuEntry>();
					items.add(new MenuEntry("Remove from list", new Runnable() {
						@Override
						public void run() {
							// The list may have changed since the menu opened, so the index is
							// checked again before removal.
							if (position<midiPaths.size())
								try {
									midiPaths.remove(position);
									refreshMidiList();
								}
								catch (Exception e) {
								}
						}
			    	}));
					items.add(new MenuEntry("Clear whole list", new Runnable() {
						@Override
						public void run() {
							midiPaths.clear();
							refreshMidiList();
						}
			    	}));
					items.add(new MenuEntry("Open containing folder", new Runnable() {
						@Override
						public void run() {
							openFolder(FileUtil.dirOf(file.getAbsolutePath()));
						}
			    	}));
					ItemMenu.show(file,new ActionCallback() {
						@Override public void run() {
							if (action==1) {
								if (position<midiPaths.size())
									try {
										midiPaths.remove(position);
										refreshMidiList();
									}
									catch (Exception e) {
									}
							}
							else if (action==ItemMenu.Action.SELECT) {
								// Forwards the mode and index chosen in ItemMenu to MainActivity's
								// pending launch, if one is waiting.
								if (MainActivity.pendingLaunch!=null) {
									MainActivity.pendingLaunch.mode = mode;
									MainActivity.pendingLaunch.index = index;
									MainActivity.pendingLaunch.run();
								}
								try {
									refreshMidiList();
								}
								catch (Exception e) {
								}
							}
						}}, OpenMidiActivity.this, items);
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		});
		if (!StringUtil.isBlank(AppSettings.musicDirPath))
			musicDir = new File(AppSettings.musicDirPath);
		if (!StringUtil.isBlank(AppSettings.downloadDirPath))
			downloadDir = new File(AppSettings.downloadDirPath);
		if (!StringUtil.isBlank(pendingDirPath)) {
			openNamedFolder(pendingDirName, pendingDirPath);
			pendingDirName = "";
			pendingDirPath = "";
		}
		updateLastDirLabel();
	} 

	
	private String getOpenWithPath() {
		try {
			Intent intent = this.getIntent();
			if (intent!=null) {
				Uri uri = intent.getData();
				// With no Intent data, uri is null and toString throws, which the catch below
				// turns into a null result.
				File file = new File(uri.toString());
				String path = file.getAbsolutePath();
				// Strips the part up to "/file:", collapses a leading double slash and
				// URL-decodes, so "%20" in the URI becomes a space in the returned path.
				path = StringUtil.substringAfter(path, "/file:");
				if (path.startsWith("//"))
					path = "/"+StringUtil.substringAfter(path, "/");
				path = URLDecoder.decode(path, "UTF-8");
				if (FileUtil.hasExtension(path, ".mid",".kar",".sty",".midi"))
					return path;
				else
					return null;
			}
		} catch (Exception e) {
		}
		return null;
	}
	

	private void refreshMidiList() {
		ListView lv = findViewById(R.id.lvMidiFiles);
		ArrayList<String> items = FileUtil.baseNames(midiPaths);
		// Rows hold base names in midiPaths order, so a clicked position indexes midiPaths
		// directly.
		lv.setAdapter(new ArrayAdapter<String>(OpenMidiActivity.this,android.R.layout.simple_list_item_1,items));
	}


	private void updateLastDirLabel() {
		String name = "Last";
		try {
			String path = this.getLatestDir().getAbsolutePath();
			// new File("/").getName() is empty, so the root is labelled "/"; any failure leaves
			// the label "Last".
			name = path.equals("/") ? "/" : (new File(path).getName());
		} catch (Exception e) {
		}
		setButtonText(R.id.txtLastDir,name);
	}

	
	private File findLatestDir() {
		// Returns the folder of the first entry that FileUtil.isDirectoryPath accepts, falling
		// back to AppSettings.defaultDirPath when none does or the list is empty.
		for (String path: midiPaths)
			if (FileUtil.isDirectoryPath(path))
				return FileUtil.dirOf(path);
		return new File(AppSettings.defaultDirPath);
		
	}

	
	public void downloadLinkClick(View view) {
		finishWithResult(2);
	}
	
	
	public void openMidiSiteClick(View view) {
		finishWithResult(1);
	}
	
	
	
	@Override protected void onResume() {
		super.onResume();
		ActivityTracker.track(this);
	}


	/**
	 * Code 1 comes from openMidiSiteClick and 2 from downloadLinkClick; without a launchRequest
	 * nothing happens.
	 */
	private void finishWithResult(int code) {
		if (launchRequest==null)
			return;
		launchRequest.action = 1;
		launchRequest.index = code;
		launchRequest.run();
        setResult(RESULT_CANCELED,new Intent());
        finish();
	}

	
	private File getLatestDir() {
		return this.findLatestDir();
	}

	
	public void openLatestDirClick(View view) {
		File dir = getLatestDir();
		openFolder(dir);
	}
	
	
	public void openPlayListClick(View view) {
		openActivityForResult(PlaylistsActivity.class, R.layout.activity_playlists);
	}
	
	
	@Override
	protected void onActivityResult(int code, int resCode, Intent data) {
		super.onActivityResult(code, resCode, data);
		// The layout id doubles as the request code for the playlists screen; any other result
		// just refreshes the last-folder label.
		if (code==R.layout.activity_playlists) {
			String returnPath = getResultPath(data);
			if (returnPath!=null)
				openFile(returnPath,PlaylistsActivity.EXTRA_PATH);
		}
		else
			updateLastDirLabel();
	}


	public void openFavesDirClick(View view) {
		try {
			// First add static Items
			ArrayList<String> items = new ArrayList<String>();
			// Menu layout: 0 add current, 1 add via explorer, 2 remove, 3 Downloads, 4 internal
			// root, then SD card at 5 when a second storage dir exists, then the saved favourites.
			String currentDirName = FileUtil.displayName(this.getLatestDir().getAbsolutePath());
			final String addToFavesMenuText1 = "+ Add current ('" + currentDirName + "')";
			items.add(addToFavesMenuText1);
			items.add("+ Add new (select in explorer)...");
			final String removeFromFavesMenuText1 = " - Remove folder from faves...";
			items.add(removeFromFavesMenuText1);
			final String downloadsMenuText = MusicSymbols.symbol + " Downloads";
			items.add(downloadsMenuText);
			final String rootDirMenuText = MusicSymbols.symbol + " root dir. (internal)";
			items.add(rootDirMenuText);
			final String sdCardMenuText = MusicSymbols.symbol + " SD card";
			// This is where the existing/added faves will start, index-wise
			int customFavesOffset = items.size();
			// Finally allow SD card too
			String sdCardPath = null;
			ArrayList<String> storagePaths = FileUtil.externalStorageDirs(this);
			if (storagePaths.size() >= 2) {
				// Use index 1 as a way to routinely find SD card path, if present
				sdCardPath = storagePaths.get(1);
				items.add(sdCardMenuText);
				customFavesOffset++;
			}
			ArrayList<String> existingFaves = FileUtil.listDirs(AppSettings.favouriteFolders);
			StringUtil.prefixAll(existingFaves, MusicSymbols.symbol);
			items.addAll(existingFaves);
			final ArrayList<String> faves = existingFaves;
			final String sdCardPathValue = sdCardPath;
			// Example: with an SD card the offset is 6, so picking item 7 opens favouriteFolders
			// entry 1; without one the offset is 5.
			final int favesOffset = customFavesOffset;
			showListPicker(items,"Favourite folders", new ListPickerCallback() {
					@Override public void run() {
						// A negative action means the picker was dismissed; otherwise the branches
						// match the chosen label text in lower case.
						if (action<0) return;
						String name = path.toLowerCase();
						if (name.contains("current")) { 
							// Any existing entry for the folder is removed first, then the folder
							// is inserted at the front, so the newest favourite comes first.
							StringUtil.removeFavourite(AppSettings.favouriteFolders,getLatestDir().getAbsolutePath());
							String folderPath = getLatestDir().getAbsolutePath();
							AppSettings.favouriteFolders.add(0,folderPath);
						} 
						else if (name.contains("explorer")) {
							showFilePicker("Select folder to add to favourites:",new FileChooserCallback() {
								@Override
								public void run() {
									if (file!=null) {
										StringUtil.removeFavourite(AppSettings.favouriteFolders,file.getAbsolutePath());
										AppSettings.favouriteFolders.add(0,file.getAbsolutePath());
										showToast("Added " + file.getName() + " to favourite folders!");
									}
								}});
						} else if (name.contains("remove")) {
							// Only user-added folders are offered; the built-in shortcuts are not
							// part of faves.
							if (faves.size()==0)
								showAlert("Nothing to remove","You haven't added any folders yet!\n(The folders 'Downloads', 'root dir', 'SD card' can't be removed)");
							else
								showListPicker(faves,"Select folder to remove from list",new ListPickerCallback() {
										@Override public void run() {
											if (action<0) return;
											// The picked index is applied directly to
											// favouriteFolders, matching it by position with the
											// faves list shown.
											StringUtil.removeFavourite(AppSettings.favouriteFolders,
											AppSettings.favouriteFolders.get(action));
										}},true);
						} else if (name.contains("download")) {
							openDownloadsDir();
						}
						else if (name.contains("internal")) {
							openFolder(new File(FileUtil.internalRootPath()));
						}
						else if (name.contains("sd card")) {
							openFolder(new File(sdCardPathValue));
						}
						else {
							String path = AppSettings.favouriteFolders.get(action-favesOffset);
							openFolder(new File(path));
						}
					}},true);
		} catch (Exception x) {
			this.logError("Error: Favourite folders", x);
		}
	}
	
	
	void openDownloadsDir() {
		// Falls back to the public Downloads directory when no folder is configured; the toast
		// appears only when the folder exists.
		if (downloadDir==null)
			downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (downloadDir!=null && downloadDir.exists())
			showToast("'" + Environment.DIRECTORY_DOWNLOADS + "'");
		// Passes DIRECTORY_DOWNLOADS as the type, so a folder picked in its place is saved as the
		// download folder.
		this.openFolderOrSearch(downloadDir,Environment.DIRECTORY_DOWNLOADS);
	}


	private void openFolder(File dir) {
		openFolderOrSearch(dir,"");
	}


	private void openNamedFolder(String dirType, String path) {
		openFolderOrSearch(new File(path),dirType);
	}
	
	
	private void openFolderOrSearch(final File dir, final String dirType) {
		if (handleMissing(null,launchRequest))
			return;
		if (!dir.exists()) {
			// Let the user pick the missing folder and remember it
			showConfirm("Search for folder?", "A folder named '" + dir.getName() + "' was not found at the expected location!\n\nDo you want to select it manually ?",new Runnable(){
				@Override
				public void run() {
					// Kept in a static because the file picker answers later; any type other than
					// DIRECTORY_MUSIC saves the choice as the download folder, including the empty
					// type from openFolder.
					pendingDirType = dirType;
					showFilePicker("Select a '" + (dirType.equals(Environment.DIRECTORY_MUSIC) ? "Music" : "Download") + "' folder:",new FileChooserCallback() {
						@Override
						public void run() {
							if (file!=null) {
								String path = file.getAbsolutePath();
								final File dir = file;
								if (dir.exists()) {
									if (pendingDirType.equals(Environment.DIRECTORY_MUSIC)) {
										AppSettings.musicDirPath = path;
										musicDir = dir;
									} else {
										AppSettings.downloadDirPath = path;
										downloadDir = dir;
									}
									// The picked folder is reopened 200 ms later through
									// openFolder, which now finds it and reports it as action 0.
									postDelayed(new Runnable() { @Override public void run() {
										openFolder(dir);
									}}, 200);
								}
							}
						}});
				}}, null, false);
			return;
		}
		// Action 0 hands the existing folder's path to the caller, then the screen closes.
		launchRequest.action = 0;
        launchRequest.path = dir.getAbsolutePath();
        launchRequest.run();
        setResult(RESULT_CANCELED,new Intent());
        finish();
	}


	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK) {
        	// After finishing, the key event still goes on to super.onKeyDown.
        	setResult(RESULT_CANCELED,new Intent());
            finish();
        }
        return super.onKeyDown(keyCode,event);
	}


}
