/*
 * Browses a Yandex Disk account over its REST client. onCreate uses a stored token or opens a
 * login dialog; onSignedIn then builds the list adapter and loads the current folder, which load()
 * fetches page by page on a background task. mCurrentPath and mCredentials are the state that the
 * actions read. mCurrentPath changes only when a load succeeds, and mCredentials is dropped when
 * the server refuses the token. Upload, folder creation, delete and move each run their own task,
 * whose success toasts and reloads the current folder; failures of every kind go through
 * showError. Playback goes through the adapter, and onPlayerState keeps its row state in step with
 * the music service.
 */
package com.renrovan.media.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.adapters.YandexDiskListAdapter;
import com.renrovan.media.fragments.BaseFragment;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tasks.yandex.YDCreateFolderTask;
import com.renrovan.media.tasks.yandex.YDDeleteItemTask;
import com.renrovan.media.tasks.yandex.YDDownloadItemTask;
import com.renrovan.media.tasks.yandex.YDMakePublicTask;
import com.renrovan.media.tasks.yandex.YDRenameMoveTask;
import com.renrovan.media.tasks.yandex.YDUploadItemTask;
import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.Tools;
import com.renrovan.media.tools.YandexDiskItem;
import com.renrovan.media.tools.yandex.Credentials;
import com.renrovan.media.tools.yandex.RestClientUtil;
import com.yandex.disk.rest.ResourcesArgs;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;
import com.yandex.disk.rest.exceptions.http.UnauthorizedException;
import com.yandex.disk.rest.json.Link;
import com.yandex.disk.rest.json.Resource;
import com.yandex.disk.rest.json.ResourceList;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's Yandex Disk: signs in (the token is kept in the settings), lists a folder, opens
 * folders, plays audio, downloads, uploads a file from the last local folder, creates folders,
 * deletes, renames or moves, and shares a public link. Back leads up a folder.
 */
public class YandexDisk extends BaseActivity implements YandexDiskListAdapter.OnItemClickListener {

    /**
     * parent() and child() treat the root specially, so built paths never contain a double slash.
     */
    private static final String ROOT = "/";
    /**
     * Items asked for per request in load(); larger folders take several requests.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * Null before sign-in and after a refused token; the menu actions and Back check it.
     */
    private Credentials mCredentials;
    private YandexDiskListAdapter mAdapter;
    private String mCurrentPath = ROOT;
    private ListView mList;
    private TextView mPathView;
    private ProgressBar mProgress;
    /**
     * The folder load in progress, kept so that starting another load can cancel it first.
     */
    private AsyncTask<Void, Void, List<YandexDiskItem>> mLoadTask;

    /**
     * Callback of askText; it is only called with a non-empty, trimmed text.
     */
    private interface OnText {
        void onText(String text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yandex_disk);
        mPathView = (TextView) findViewById(R.id.yd_path);
        mProgress = (ProgressBar) findViewById(R.id.yd_progress);
        mList = (ListView) findViewById(R.id.yd_list);
        mList.setEmptyView(findViewById(R.id.yd_empty));
        // A stored token is used without checking it first; if the server later refuses it,
        // showError clears it and asks for sign-in again.
        String token = SettingsManager.getString(this, SettingsManager.YANDEX_DISK_TOKEN);
        if (token == null) {
            showSignIn();
        } else {
            onSignedIn(new Credentials(SettingsManager.getString(this, SettingsManager.YANDEX_DISK_USERNAME), token));
        }
    }

    private void showSignIn() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_yandex_sign_in, null);
        // Not cancelable, so the dialog ends only through OK, which tries to sign in, or Cancel,
        // which closes the screen.
        new AlertDialog.Builder(this).setTitle(R.string.yd_sign_in).setView(view).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The login is trimmed; the password is passed exactly as typed.
                        signIn(((EditText) view.findViewById(R.id.yd_login)).getText().toString().trim(),
                                ((EditText) view.findViewById(R.id.yd_password)).getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    private void signIn(final String login, final String password) {
        new AsyncTask<Void, Void, Credentials>() {
            private Exception mError;

            @Override
            protected Credentials doInBackground(Void... params) {
                try {
                    // Runs in doInBackground, off the main thread; any exception is kept for
                    // onPostExecute to report.
                    return Credentials.signIn(login, password);
                } catch (Exception ex) {
                    mError = ex;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Credentials credentials) {
                // On failure the error is shown and the dialog reopens, so the user can retry
                // until success or Cancel.
                if (credentials == null) {
                    showError(mError);
                    showSignIn();
                } else {
                    // Token and username are saved first, so the next onCreate skips the dialog.
                    SettingsManager.setValue(YandexDisk.this, SettingsManager.YANDEX_DISK_TOKEN, credentials.getToken());
                    SettingsManager.setValue(YandexDisk.this, SettingsManager.YANDEX_DISK_USERNAME, credentials.getUser());
                    onSignedIn(credentials);
                }
            }
        }.execute();
    }

    /**
     * Reached with stored credentials and after each fresh sign-in; a new adapter is built every
     * time. It loads mCurrentPath rather than the root, so signing in again after a refused token
     * returns to the folder the user was in.
     */
    private void onSignedIn(Credentials credentials) {
        mCredentials = credentials;
        mAdapter = new YandexDiskListAdapter(this, R.layout.folder_list_item, credentials);
        mAdapter.setOnItemClickListener(this);
        mList.setAdapter(mAdapter);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, for example with a theme that has no action bar;
        // the subtitle is then skipped.
        if (actionBar != null)
            actionBar.setSubtitle(credentials.getUser());
        load(mCurrentPath);
    }

    /**
     * Lists a folder page by page; each audio file gets the link it plays from.
     */
    private void load(final String path) {
        // Cancels the previous load, so that quick taps through folders leave only the latest
        // request running.
        if (mLoadTask != null)
            mLoadTask.cancel(true);
        mLoadTask = new AsyncTask<Void, Void, List<YandexDiskItem>>() {
            private Exception mError;

            @Override
            protected List<YandexDiskItem> doInBackground(Void... params) {
                List<YandexDiskItem> items = new ArrayList<YandexDiskItem>();
                try {
                    RestClient client = RestClientUtil.getInstance(mCredentials);
                    ResourceList list;
                    do {
                        // The offset is the number of items already gathered: with a total of 250,
                        // pages start at 0, 100 and 200, and paging stops once items.size()
                        // reaches 250.
                        list = client.getResources(new ResourcesArgs.Builder().setPath(path)
                                .setLimit(PAGE_SIZE).setOffset(items.size()).build()).getResourceList();
                        // A response without a resource list ends paging with what has been
                        // gathered so far.
                        if (list == null)
                            break;
                        for (Resource resource : list.getItems()) {
                            YandexDiskItem item = new YandexDiskItem(resource);
                            // Each audio file costs one more request, for its download link,
                            // before the folder is shown.
                            if (item.isAudio())
                                item.setStreamLink(RestClientUtil.getDownloadLink(mCredentials, item.getPath()));
                            items.add(item);
                        }
                    } while (!list.getItems().isEmpty() && items.size() < list.getTotal());
                    return items;
                } catch (Exception ex) {
                    mError = ex;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<YandexDiskItem> items) {
                // On failure the previous folder, path label and list stay as they were.
                if (items == null) {
                    showError(mError);
                } else {
                    // The path is set only here, after success, so Back and new items never use a
                    // folder that failed to load.
                    mCurrentPath = path;
                    mPathView.setText(path);
                    mAdapter.setData(items);
                }
            }
        };
        mLoadTask.execute();
    }

    private void reload() {
        load(mCurrentPath);
    }

    /**
     * A refused token is forgotten and the user is asked to sign in again.
     */
    private void showError(Exception ex) {
        // The server's error description from the HTTP response, when present, replaces the
        // exception's own message.
        String message = Tools.getExceptionMessage(ex);
        if (ex instanceof HttpCodeException && ((HttpCodeException) ex).getResponse() != null
                && ((HttpCodeException) ex).getResponse().getDescription() != null)
            message = ((HttpCodeException) ex).getResponse().getDescription();
        Toast.makeText(this, getString(R.string.yd_error, message), Toast.LENGTH_LONG).show();
        // Only a refusal while signed in clears the token and reopens the login dialog; the stored
        // username stays. Because mCredentials is set to null here, a second refused request
        // arriving afterwards does not open a second dialog.
        if (ex instanceof UnauthorizedException && mCredentials != null) {
            mCredentials = null;
            SettingsManager.setValue(this, SettingsManager.YANDEX_DISK_TOKEN, (String) null);
            showSignIn();
        }
    }

    private void toast(int resId, String arg) {
        Toast.makeText(this, getString(resId, arg), Toast.LENGTH_SHORT).show();
    }

    /**
     * Example: "/Music/Rock" gives "/Music"; "/Music" has its slash at index 0 and gives "/".
     */
    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? ROOT : path.substring(0, slash);
    }

    /**
     * Example: child("/", "a") gives "/a"; child("/Music", "a") gives "/Music/a".
     */
    private static String child(String folder, String name) {
        return ROOT.equals(folder) ? ROOT + name : folder + "/" + name;
    }

    @Override
    public void onBackPressed() {
        // Each Back press goes up one folder until the root, then leaves the screen; while signed
        // out it leaves at once.
        if (mCredentials != null && !ROOT.equals(mCurrentPath)) {
            load(parent(mCurrentPath));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(int position, YandexDiskItem item) {
        // Folders open, audio plays through the adapter, and any other file shows the action list.
        if (item.isDir()) {
            load(item.getPath());
        } else if (item.isAudio()) {
            // No fragment of this screen takes the player's state: the activity does.
            mApp.setCurrentPlayFragment((BaseFragment) null);
            mAdapter.play(item);
        } else {
            showActions(item);
        }
    }

    @Override
    public void onItemLongClick(int position) {
        // A long press opens the action list for any item, folders and audio included.
        showActions(mAdapter.getItem(position));
    }

    @Override
    protected void onPlayerState(int status) {
        // Ignored until something has been played from this screen, so events from other players'
        // tracks change nothing here.
        if (mAdapter == null || mAdapter.getSelectedTrack() == null)
            return;
        if (status == MusicService.STATUS_PLAYING) {
            mAdapter.setPlayStatus();
        } else if (status == MusicService.STATUS_PAUSED) {
            mAdapter.pause();
        } else if (status == MusicService.STATUS_COMPLETED
                && mAdapter.getPosition(mAdapter.getSelectedTrack()) >= 0) {
            mAdapter.playNext();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.yandex_disk, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions need credentials; while signed out the tap goes to the base class.
        if (mCredentials != null && item.getItemId() == R.id.yd_create_folder) {
            askText(R.string.yd_create_folder, "", new OnText() {
                public void onText(String name) {
                    // The new folder is always created inside the folder currently shown.
                    createFolder(child(mCurrentPath, name));
                }
            });
            return true;
        } else if (mCredentials != null && item.getItemId() == R.id.yd_upload) {
            chooseUpload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void askText(int title, String text, final OnText onText) {
        final EditText edit = new EditText(this);
        edit.setText(text);
        new AlertDialog.Builder(this).setTitle(title).setView(edit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String value = edit.getText().toString().trim();
                        // An empty or whitespace-only entry closes the dialog without calling the
                        // callback.
                        if (value.length() > 0)
                            onText.onText(value);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void showActions(final YandexDiskItem item) {
        // Folders get no Download entry; the tapped row is mapped back through actions[which] by
        // string id, so both layouts dispatch correctly.
        final int[] actions = item.isDir()
                ? new int[]{R.string.yd_rename_move, R.string.yd_delete, R.string.yd_share}
                : new int[]{R.string.yd_download, R.string.yd_rename_move, R.string.yd_delete, R.string.yd_share};
        String[] names = new String[actions.length];
        for (int i = 0; i < actions.length; i++)
            names[i] = getString(actions[i]);
        new AlertDialog.Builder(this).setTitle(item.getName())
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (actions[which]) {
                            case R.string.yd_download:
                                download(item);
                                break;
                            case R.string.yd_rename_move:
                                askText(R.string.yd_rename_move, item.getName(), new OnText() {
                                    public void onText(String text) {
                                        // Text starting with "/" is taken as a full destination
                                        // path, which moves the item. Other text is a new name in
                                        // the same folder: "b.mp3" for "/Music/a.mp3" gives
                                        // "/Music/b.mp3".
                                        move(item, text.startsWith(ROOT) ? text : child(parent(item.getPath()), text));
                                    }
                                });
                                break;
                            case R.string.yd_delete:
                                confirmDelete(item);
                                break;
                            // Only yd_share is left for the default branch.
                            default:
                                share(item);
                        }
                    }
                }).show();
    }

    /**
     * The bar stays visible until the download or upload reports completion or an error.
     */
    private void showProgress(int percent) {
        mProgress.setVisibility(View.VISIBLE);
        mProgress.setProgress(percent);
    }

    private void download(YandexDiskItem item) {
        // The task decides where the file is saved; its absolute path is shown when it finishes.
        YDDownloadItemTask task = new YDDownloadItemTask(mCredentials, this);
        task.setOnResultListener(new YDDownloadItemTask.OnResultListener() {
            public void onComplete(File result) {
                mProgress.setVisibility(View.GONE);
                toast(R.string.yd_downloaded, result.getAbsolutePath());
            }

            public void onError(Exception error) {
                mProgress.setVisibility(View.GONE);
                showError(error);
            }

            public void onStart() {
                showProgress(0);
            }

            public void onProgress(int percent) {
                showProgress(percent);
            }
        });
        task.execute(item);
    }

    /**
     * Offers the music and video files of the folder the local screen was last in.
     */
    private void chooseUpload() {
        // File.listFiles returns null when the path is not a readable directory, which is handled
        // below like an empty folder.
        String folder = mApp.getLastLocalPath();
        final File[] files = new File(folder).listFiles(new FileFilter() {
            public boolean accept(File file) {
                // Only plain files that Tools accepts as music or MP4 are offered; subfolders are
                // skipped.
                return file.isFile() && (Tools.getIsMusicFile(file) || Tools.getIsMP4File(file));
            }
        });
        if (files == null || files.length == 0) {
            toast(R.string.yd_no_local_files, folder);
            return;
        }
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++)
            names[i] = files[i].getName();
        new AlertDialog.Builder(this).setTitle(getString(R.string.yd_upload_from, folder))
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        upload(files[which]);
                    }
                }).show();
    }

    private void upload(File file) {
        // Uploaded into the folder currently shown, under the local file's name.
        YDUploadItemTask task = new YDUploadItemTask(mCredentials, this, child(mCurrentPath, file.getName()), file.getAbsolutePath());
        task.setOnResultListener(new YDUploadItemTask.OnResultListener() {
            public void onComplete(File localFile) {
                mProgress.setVisibility(View.GONE);
                toast(R.string.yd_uploaded, localFile.getName());
                // reload() reads mCurrentPath when it runs, so it lists whichever folder is shown
                // then, not necessarily the upload target.
                reload();
            }

            public void onError(Exception error) {
                mProgress.setVisibility(View.GONE);
                showError(error);
            }

            public void onStart() {
                showProgress(0);
            }

            public void onProgress(int percent) {
                showProgress(percent);
            }
        });
        task.execute();
    }

    private void createFolder(final String path) {
        YDCreateFolderTask task = new YDCreateFolderTask(mCredentials, path);
        task.setOnResultListener(new YDCreateFolderTask.OnResultListener() {
            public void onComplete() {
                toast(R.string.yd_folder_created, path);
                reload();
            }

            public void onError(Exception error) {
                showError(error);
            }
        });
        task.execute();
    }

    private void confirmDelete(final YandexDiskItem item) {
        new AlertDialog.Builder(this).setMessage(getString(R.string.yd_confirm_delete, item.getName()))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The directory flag and display name travel with the task and come back
                        // in onComplete for the toast.
                        YDDeleteItemTask task = new YDDeleteItemTask(mCredentials, item.getPath(), item.getName(), item.isDir());
                        task.setOnResultListener(new YDDeleteItemTask.OnResultListener() {
                            public void onComplete(boolean isCollection, String displayName) {
                                toast(R.string.yd_deleted, displayName);
                                reload();
                            }

                            public void onError(Exception error) {
                                showError(error);
                            }
                        });
                        task.execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void move(YandexDiskItem item, String dstPath) {
        // Rename and move are the same request: the item goes from its old path to the new one.
        YDRenameMoveTask task = new YDRenameMoveTask(mCredentials, item.getPath(), dstPath);
        task.setOnResultListener(new YDRenameMoveTask.OnResultListener() {
            public void onComplete(String newPath) {
                toast(R.string.yd_moved, newPath);
                reload();
            }

            public void onError(Exception error) {
                showError(error);
            }
        });
        task.execute();
    }

    /**
     * Publishes the item, then reads its public link, shows it and copies it.
     */
    private void share(final YandexDiskItem item) {
        // The true argument asks for the item to be published; the link it returns is not used,
        // and the public URL is read in a second request below.
        YDMakePublicTask task = new YDMakePublicTask(mCredentials, item.getPath(), true);
        task.setOnResultListener(new YDMakePublicTask.OnResultListener() {
            public void onComplete(Link link) {
                new AsyncTask<Void, Void, String>() {
                    private Exception mError;

                    @Override
                    protected String doInBackground(Void... params) {
                        try {
                            // A limit of 0 asks for the resource's own metadata without listing
                            // its children, which is enough for its public URL.
                            return RestClientUtil.getInstance(mCredentials).getResources(
                                    new ResourcesArgs.Builder().setPath(item.getPath()).setLimit(0).build()).getPublicUrl();
                        } catch (Exception ex) {
                            mError = ex;
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(String url) {
                        // Without a URL nothing is copied or shown; only the error is reported.
                        if (url == null) {
                            showError(mError);
                            return;
                        }
                        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText(item.getName(), url));
                        new AlertDialog.Builder(YandexDisk.this).setTitle(R.string.yd_public_link)
                                .setMessage(url).setPositiveButton(android.R.string.ok, null).show();
                    }
                }.execute();
            }

            public void onError(Exception error) {
                showError(error);
            }
        });
        task.execute();
    }
}
