/*
 * Asks the user to confirm deleting one MediaStore playlist, named in the prompt via
 * SpotifyHelper, and deletes it through the content resolver. A single DeleteClickListener serves
 * both buttons and branches on the clicked view's id; confirm returns 0 with the launching intent,
 * cancel returns 1.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class DeletePlaylistActivity extends Activity {
	/**
	 * Integer.MIN_VALUE widened to long marks that no id has been read yet; onCreate overwrites it
	 * before either button is wired.
	 */
	private long playlistId = Integer.MIN_VALUE;
	
	private DeleteClickListener clickListener = new DeleteClickListener();
	
    
    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        // Any failure while reading the extras or looking up the name, such as a missing bundle,
        // ends the dialog at once with result 1 instead of showing a half-built prompt.
        try {
        	Bundle bundle = getIntent().getExtras();
        	
        	playlistId = bundle.getLong("arg_playlist_id");
        	
        	TextView prompt = ((TextView)findViewById(R.id.prompt));
    		prompt.setText(String.format(getString(R.string.delete_playlist), SpotifyHelper.getPlaylistName(this, playlistId)));

    		findViewById(R.id.cancel).setOnClickListener(clickListener);
    		Button confirmButton = ((Button) findViewById(R.id.confirm));
    		confirmButton.setText(R.string.delete_confirm_button_text);
    		confirmButton.setOnClickListener(clickListener);
        } catch(Exception e) {
        	e.printStackTrace();
        	setResult(1);
        	finish();
        }
	}
	
	class DeleteClickListener implements OnClickListener {
		private DeleteClickListener() {}

		public void onClick(final View v) {
			try{
				int id = v.getId();
				if (id == R.id.confirm) {
					
					final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId);
					getContentResolver().delete(uri, null, null);
					Toast.makeText(DeletePlaylistActivity.this, R.string.playlist_deleted_message, Toast.LENGTH_SHORT).show();
					if (getParent() == null) {
						DeletePlaylistActivity.this.setResult(0, getIntent());
					}
					else {
						DeletePlaylistActivity.this.getParent().setResult(0, getIntent());
					}
					finish();
					
				} else if (id == R.id.cancel) {
					// Unlike confirm, cancel sets the result only on this activity, never on a
					// parent.
					DeletePlaylistActivity.this.setResult(1);
					finish();
				}
			}catch(Resources.NotFoundException e)
			{
				e.printStackTrace();
			}
			
		}
	}

}
