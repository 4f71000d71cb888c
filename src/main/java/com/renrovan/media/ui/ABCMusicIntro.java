package com.renrovan.media.ui;

/**
 * The help and intro screen; its video list comes with the YouTube jobs.
 */
public class ABCMusicIntro extends BaseActivity {
}
