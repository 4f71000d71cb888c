/*
 * Scans one folder and streams its entries to an OnLoadFolderListener through publishProgress.
 * doInBackground first publishes each subfolder sorted by name. Then, when file loading is on, it
 * publishes MP4 videos (if video loading is on) and music files, newest first, while summing item
 * count, size in megabytes and duration. onPreExecute calls onBegin, onProgressUpdate forwards
 * each item and onPostExecute calls onComplete with the totals; once the task is cancelled,
 * neither of the last two reaches the listener.
 */
package com.renrovan.media.tasks;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.FolderItem;
import com.renrovan.media.tools.LocalTrack;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.Tools;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class LoadFolderTask extends AsyncTask<String, FolderItem, Void> {
    private String mCurrentFolder;
    private boolean mIsLoadFiles;
    private boolean mIsLoadVideo;
    OnLoadFolderListener onLoadFolderListener;
    /**
     * Totals passed to onComplete. They count video and music items only, not folders, and
     * mAllSize is in megabytes.
     */
    private int mFileItemsCount;
    private float mAllSize;
    private long mTotalDuration;

    public LoadFolderTask(boolean isLoadFiles, boolean isLoadVideo) {
        mIsLoadFiles = isLoadFiles;
        mIsLoadVideo = isLoadVideo;
    }

    @Override
    protected Void doInBackground(String... strings) {
        // Only the first path is used. File.listFiles returns null when the path is not a readable
        // directory, and both branches below then publish nothing.
        mCurrentFolder = strings[0];

        Logger.debug(this, mCurrentFolder);

        File folder = new File(mCurrentFolder);

        // получить папки в заданном пути
        FileFilter directoryFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
        File[] listOfDirectories = folder.listFiles(directoryFilter);

        // если есть вложенные папки
        if (listOfDirectories != null && listOfDirectories.length > 0) {

            Comparator<File> comp = new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Plain String order, so the sort is case-sensitive: "Zeta" sorts before
                    // "alpha".
                    return f1.getName().compareTo(f2.getName());
                }
            };

            // отсортировать папки по именам
            Arrays.sort(listOfDirectories, comp);

            for (File directory : listOfDirectories) {
                // Breaking here still enters the file section, whose first per-file isCancelled
                // check returns.
                if (isCancelled()) {
                    break;
                }
                publishProgress(new FolderItem(directory));
            }
        }

        // если нужно загрузить файлы
        if (mIsLoadFiles) {
            // фильтр для файлов
            FileFilter filefilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isFile();
                }
            };

            // получить все файлы с текущего пути
            File[] files = folder.listFiles(filefilter);

            if (files != null) {
                // отсортировать массив по времени изменения файла
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        // Newest first. Comparing instead of subtracting keeps the long difference
                        // from being truncated to an int.
                        return f1.lastModified() > f2.lastModified() ? -1
                                : f1.lastModified() < f2.lastModified() ? 1
                                : 0;
                    }
                });

                // перебираем файлы
                for (File file : files) {
                    if (isCancelled()) {
                        return null;
                    }

                    // если видео
                    if (mIsLoadVideo && Tools.getIsMP4File(file)) {
                        String fileName = file.getName();
                        String path = file.getAbsolutePath();

                        LocalTrack track = new LocalTrack();
                        track.setPath(path);
                        // replace strips every ".mp4" in the name, not just the extension:
                        // "a.mp4.mp4" becomes "a", while "clip.MP4" keeps its full name.
                        track.setTitle(fileName.replace(".mp4", ""));
                        // mIsLoadVideo is necessarily true in this branch.
                        track.setIsVideo(mIsLoadVideo);
                        Bitmap thumb =
                            ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                        track.setThumb(thumb);

                        // Converts bytes to megabytes: 5,242,880 bytes gives 5.0, formatted as
                        // "5.00". The replace turns a locale's decimal comma, as in "5,00", into a
                        // dot.
                        float sizeFile = (float) file.length() / (1024f * 1024f);
                        track
                            .setSizeHumanString(String.format(Locale.getDefault(), "%.2f", sizeFile)
                                .replace(",", "."));

                        mAllSize += sizeFile;
                        mFileItemsCount++;

                        publishProgress(new FolderItem(track));
                    }

                    // если аудио
                    if (Tools.getIsMusicFile(file)) {
                        String path = file.getAbsolutePath();
                        LocalTrack track = new LocalTrack(path);

                        float sizeFile = (float) file.length() / (1024f * 1024f);
                        track
                            .setSizeHumanString(String.format(Locale.getDefault(), "%.2f", sizeFile)
                                .replace(",", "."));

                        mAllSize += sizeFile;
                        mFileItemsCount++;

                        // Only positive durations are summed, so tracks whose duration is unknown
                        // add nothing to the total.
                        if (track.getDurationLong() > 0) {
                            mTotalDuration += track.getDurationLong();
                        }

                        publishProgress(new FolderItem(track));
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(FolderItem... values) {
        // Only values[0] is read, because every publishProgress call in doInBackground passes
        // exactly one item.
        if (onLoadFolderListener != null && !isCancelled()) {
            onLoadFolderListener.onProgress(values[0]);
        }

        super.onProgressUpdate(values);
    }

    @Override
    protected void onPreExecute() {
        if (onLoadFolderListener != null) {
            onLoadFolderListener.onBegin();
        }

        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // A cancelled scan never reports its totals, which would be partial.
        if (onLoadFolderListener != null && !isCancelled()) {
            onLoadFolderListener.onComplete(mFileItemsCount, mAllSize, mTotalDuration);
        }

        super.onPostExecute(aVoid);
    }

    public interface OnLoadFolderListener {
        void onProgress(FolderItem item);

        void onBegin();

        void onComplete(int itemsCount, float allSize, long duration);
    }

    public void setLoadFolderListener(OnLoadFolderListener onLoadFolderListener_) {
        onLoadFolderListener = onLoadFolderListener_;
    }
}
