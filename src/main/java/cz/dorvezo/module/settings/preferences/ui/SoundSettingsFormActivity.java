/*
 * Adds two seek bars to the sound settings form, one for playback and one for microphone volume
 * boost, recognised by matching the form key against the names of the corresponding application
 * settings. Each bar shows the stored boost shifted up by 7 and saves its position shifted back
 * down on every change; any other key goes to the superclass.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.widget.LinearLayout;
import android.widget.SeekBar;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.softphone.SoftphoneApplication;

public class SoundSettingsFormActivity extends PreferencesFormActivity {
	
	@Override
	protected PlistSettingsActivity.ElementRecord createPSCustomSpecifierElement(FormElement data) {
		String key = data.getKey();
		if (key == null) {
            return super.createPSCustomSpecifierElement(data);
        }

        return  key.equals(SoftphoneApplication.sAppContext.volumeBoostPlayback.name) ? createSeekBar(SeekBarType.BOOST_PLAYBACK) :
                key.equals(SoftphoneApplication.sAppContext.volumeBoostMicrophone.name) ? createSeekBar(SeekBarType.BOOST_MICROPHONE) : super.createPSCustomSpecifierElement(data);
	}
	
	/**
	 * Seek bar maximum; with the offset of 7 the bar spans boost values -7 through 8. Subclasses
	 * may override it.
	 */
	protected int getMaxPlaybackBoost(){
        return 15;
    }

    protected int getMaxMicrophoneBoost(){
        return 15;
    }	

	protected enum SeekBarType {
		BOOST_PLAYBACK,
        BOOST_MICROPHONE
	}
	
	protected PlistSettingsActivity.ElementRecord createSeekBar(SeekBarType type){
		SeekBar sb = new SeekBar(this);
		int resource = 0;
		switch(type){
		case BOOST_PLAYBACK:
			resource = R.string.output_boost;
			sb.setMax(getMaxPlaybackBoost());
            // Progress is set before the listener is attached, so showing the stored value does
            // not trigger a save; a stored boost of 0 appears at position 7.
            sb.setProgress(SoftphoneApplication.sAppContext.volumeBoostPlayback.get()+7);
			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
                    // Saves on every change, whether or not the user made it; position 10 is
                    // stored as "3".
                    saveFormValue("volumeBoostPlayback", Integer.valueOf(progress-7).toString(), null);
				}
			});
			break;
		case BOOST_MICROPHONE:
			resource = R.string.input_boost;
			sb.setMax(getMaxMicrophoneBoost());
            sb.setProgress(SoftphoneApplication.sAppContext.volumeBoostMicrophone.get()+7);
			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
                    saveFormValue("volumeBoostMicrophone", Integer.valueOf(progress-7).toString(), null);
				}
			});
			break;
		}
		
		LinearLayout formRow = new LinearLayout(this);
		formRow.setOrientation(LinearLayout.VERTICAL);
		formRow.addView(mControlFactory.createRowTitleView(getString(resource)));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Side margins are a tenth of the screen width and the bottom margin a fiftieth of its
		// height.
		lp.setMargins(SCREEN_WIDTH/10, 0, SCREEN_WIDTH/10, SCREEN_HEIGHT/50);  
		formRow.addView(sb, lp);			
	
		return new PlistSettingsActivity.ElementRecord(null, formRow);
	}
}
