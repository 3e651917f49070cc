/*
 * Shows a sound or mute icon for the music stream and toggles mute on tap. The constructor picks
 * the icon from the current stream volume. onClick saves the volume before setting it to zero,
 * then restores it on the next tap. onVolumeChange brings the icon, pressMuted and savedVolume
 * back in line when the volume changes by other means. Both bitmaps load once on first use and are
 * reused.
 */
package com.nordaza.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;

import com.nordaza.BitmapLoader;
import com.nordaza.CommonUtils;

public class SoundWidget extends ImageView implements View.OnClickListener {

    private AudioManager audioManager;
    private Context context;
    private Bitmap soundBitmap;
    private Bitmap muteBitmap;
    /**
     * The volume that unmute restores. It defaults to 5, so unmuting after a silent start gives a
     * non-zero level.
     */
    private int savedVolume = 5;
    

    
    public AudioManager getAudioManager() {
        return audioManager;
    }

    public void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public int getSavedVolume() {
        return savedVolume;
    }

    public void setSavedVolume(int index) {
        this.savedVolume = index;
    }

    public SoundWidget(final Context context) {
        super(context);
        try {
            this.context = context;
            this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

            // When starting silent, savedVolume keeps its default; otherwise the current music
            // volume becomes the level to restore.
            if(isSilent()){
                loadMuteBitmap();
                setImageBitmap(muteBitmap);
            }else{
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                loadSoundBitmap();
                setImageBitmap(soundBitmap);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        this.setScaleType(ScaleType.CENTER_INSIDE);
        this.setOnClickListener(this);
    }
    

    
    private void loadSoundBitmap() {
        if(soundBitmap == null){
            soundBitmap = BitmapLoader.loadFromFilesDir(context, "sound.png");
        }
    }

    private void loadMuteBitmap() {
        if(muteBitmap == null){
            muteBitmap = BitmapLoader.loadFromFilesDir(context, "nosound.png");
        }
    }

    /**
     * True while the widget treats the stream as muted; onClick and onVolumeChange keep it in step
     * with the volume.
     */
    public boolean pressMuted = false;
    public void mute() {
        loadMuteBitmap();
        this.setImageBitmap(muteBitmap);
        // Flag 0 sets the level without requesting any system volume feedback.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        
    }

    public void unmute() {
        showSoundIcon();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        
    }

    private void showSoundIcon() {
        loadSoundBitmap();
        this.setImageBitmap(soundBitmap);
    }
    
    
    /**
     * With volume at zero, the icon shows mute and pressMuted is set. With volume above zero, the
     * icon shows sound, and a level raised while muted replaces savedVolume.
     */
    public final void onVolumeChange(){
        int volume = getVolume();
        CommonUtils.debugLog("volumeChange isPressMute " + pressMuted + " volume " + volume);
        if(volume <= 0){

            if(pressMuted){
                mute();
                return;
            }
            // volume reached zero without a mute press
            mute();
            pressMuted = true;
            // restore a non-zero volume on the next unmute
            savedVolume = 5;
            return;
        }else{
            
            if(pressMuted){
                showSoundIcon();
                // For example, raising the volume to 3 while muted makes 3 the level a later
                // mute-then-unmute returns to.
                savedVolume = getVolume();
                pressMuted = false;
                
            }else{
                showSoundIcon();
            }
        }
    }
    
    public int getVolume(){
        return audioManager.getStreamVolume(
                AudioManager.STREAM_MUSIC);
    }
    private boolean isSilent(){
        int volume = getVolume();
        if(volume <= 0){
            return true;
        }
        return false;
    }
  
    @Override
    public void onClick(View v) {
        // Because the level is saved just before muting, muting at 8 and tapping again restores 8.
        if (isSilent()) {
            unmute();
            pressMuted = false;
        } else {
            savedVolume = getVolume();
            mute();
            pressMuted = true;
        }
    }
}
