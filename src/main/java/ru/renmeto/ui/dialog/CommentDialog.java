/*
 * Lets the user write a comment in an edit field, with buttons that insert HTML tags (<b>, <i>,
 * <u>, <img>). On submit it sends the text as Message.obj to the Handler given to the constructor.
 * An image tag can come from three sources. A typed URL goes through a local handler. A gallery
 * pick or a camera shot returns through onActivityResult, which resolves a file path and uploads
 * it with UploadImageTask, and the returned URL is then inserted. lastCursorPosition links a
 * gallery pick to insertImageTag, so the tag lands where the cursor was before the gallery opened.
 */
package ru.renmeto.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ru.renmeto.R;
import ru.renmeto.tasks.UploadImageTask;
import ru.renmeto.tasks.jsoup.TaskListener;

/**
 * Диалог для добавления комментариев
 */
public class CommentDialog extends DialogFragment {
	
	private EditText editText;
	private Button submit;
	private Button cancel;
	private Button bold;
	private Button italic;
	private Button underline;
	private Button photo;
	
	/**
	 * -1 means no saved position. Only the gallery choice sets it, and insertImageTag resets it
	 * after each insertion. A camera image therefore goes at the current selection start.
	 */
	private int lastCursorPosition = -1;
	/**
	 * Both request codes lead to the same handling in onActivityResult. They are checked only to
	 * ignore other results.
	 */
	private static int REQUEST_LOAD_IMAGE = 1;
	private static int REQUEST_CAPTURE_IMAGE = 2;
	
	/**
	 * Receives the finished comment text. It is null after the framework recreates the dialog
	 * through the no-argument constructor.
	 */
	private Handler handler;

	/**
	 * The no-argument constructor lets the framework recreate the fragment. The handler is then
	 * null, so onCreate closes the dialog, as its comment would have nowhere to go.
	 */
	public CommentDialog() {
	}

	public CommentDialog(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (handler == null) {
			dismiss();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.comment_dialog, container);
		
		editText = (EditText) view.findViewById(R.id.text);
		submit = (Button) view.findViewById(R.id.submit);
		
		bold = (Button) view.findViewById(R.id.bold);
		// Each formatting button gets its own listener with its tag pair, all bound to the same
		// edit field.
		bold.setOnClickListener(new TagWrapperListener("<b>", "</b>", editText));
		
		italic = (Button) view.findViewById(R.id.italic);
		italic.setOnClickListener(new TagWrapperListener("<i>", "</i>", editText));

		underline = (Button) view.findViewById(R.id.underline);
		underline.setOnClickListener(new TagWrapperListener("<u>", "</u>", editText));
		
		photo = (Button) view.findViewById(R.id.photo);
		photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The guard ensures getActivity is non-null before the chooser is built.
				if (CommentDialog.this.isAdded()) {
					// A new handler is made on each click. It is created on the UI thread, so
					// handleMessage runs there and may edit the text. Only the typed-URL dialog
					// posts to it, and a message whose obj is null is ignored.
					Handler imageUrlHandler = new Handler() {
						
						@Override
						public void handleMessage(Message msg) {
							if (msg.obj != null) {
								String url = msg.obj.toString();
								insertImageTag(url);
							}
						}
						
					};
					
					showImageInsertDialog(getActivity(), imageUrlHandler);
				}
		
			}
			
		});
		
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The raw text, including any inserted tags, goes to the caller's handler, and
				// then the dialog closes.
				Message message = new Message();
				message.obj = editText.getText().toString();
				handler.sendMessage(message);
				
				CommentDialog.this.dismiss();
			}
			
		});
		
		cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommentDialog.this.dismiss();
			}
			
		});
		
		getDialog().setTitle(R.string.menu_comment);
		
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the soft keyboard as soon as the dialog's view is built.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		
		return view;
	}
	
	/**
	 * Вставляет код ссылки на картинку
	 */
	private void insertImageTag(String url) {
	
		// A saved position, from before the gallery opened, takes precedence over the current
		// selection start.
		int cursorPosition = editText.getSelectionStart();
		if (lastCursorPosition != -1) {
			cursorPosition = lastCursorPosition;
			editText.setSelection(cursorPosition);
		}
		
		String originalText = editText.getText().toString();
		
		// Example: text "abc", position 1 and url "u" give "a<img src='u'/>bc". The cursor is then
		// placed just after the tag, at 1 plus the tag length.
		String begin = originalText.substring(0, cursorPosition);
		String end = originalText.substring(cursorPosition, originalText.length());
		// The URL is placed unchanged between single quotes.
		String imageTagText = "<img src='" + url + "'/>";
		
		editText.setText(begin + imageTagText + end);
		editText.setSelection(cursorPosition + imageTagText.length());
		lastCursorPosition = -1;
		
	}
	
	/**
	 * Предлагает пользователю выбрать источник картинки
	 */
	private void showImageInsertDialog(final Context context, final Handler imageUrlHandler) {
		
		CharSequence[] imageInsertVariants = context.getResources().getStringArray(R.array.insert_image_from);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(imageInsertVariants, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	
		    	// Choices follow the order of R.array.insert_image_from: 0 is a typed URL, 1 is
		    	// the gallery, and any other index opens the camera.
		    	if (item == 0) {
		    		showImageUrlInsertDialog(context, imageUrlHandler);
		    	} else if (item == 1){
		    		
		    		// The cursor is saved because the selection may change before the gallery
		    		// result comes back.
		    		lastCursorPosition = editText.getSelectionStart();
		    		
		    		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    		startActivityForResult(i, REQUEST_LOAD_IMAGE);
		    	} else {
		    		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    		startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
		    	}
		    	
		    }
		});
		
		builder.create().show();
		
	}
	
	/**
	 * Попап для ввода ссылки
	 */
	private void showImageUrlInsertDialog(Context context, final Handler imageUrlHandler) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
	      
		final EditText input = new EditText(context);
		input.setHeight(150);
		alert.setTitle(R.string.insert_url);
		alert.setView(input);
	
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		
	    		// Only null is filtered downstream, so an empty entry still reaches insertImageTag
	    		// and inserts a tag with an empty src.
	    		String value = input.getText().toString().trim();
	    		Message message = new Message();
	    		message.obj = value;
				imageUrlHandler.sendMessage(message);
			  
	    	}
	
		});
	
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancelling sends nothing, so no tag is inserted.
				dialog.cancel();
			}
		});
	    
		alert.show();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Results with other codes, a non-OK result or no data intent are ignored silently.
	    if ((requestCode == REQUEST_LOAD_IMAGE || requestCode == REQUEST_CAPTURE_IMAGE) && resultCode == Activity.RESULT_OK && null != data) {
	         
	    	Uri selectedImage = data.getData();
	        // The content URI is resolved to a file path through the DATA column, because the
	        // upload task takes a path. A camera that returns no URI, or a URI that no provider
	        // answers, gives the error toast.
	        String[] filePathColumn = { MediaStore.Images.Media.DATA };
	 
	        Cursor cursor = selectedImage == null ? null : getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	        if (cursor == null) {
	        	Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
	        	return;
	        }
	        String picturePath;
	        try {
	        	// Only the first row is read. It holds the path of the single picked image.
	        	cursor.moveToFirst();
	 
	        	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        	picturePath = cursor.getString(columnIndex);
	        } finally {
	        	cursor.close();
	        }
	        
	        Log.d("Renmeto", "Image Path = " + picturePath);
	        
	        // The upload runs asynchronously. On success the returned URL is inserted at the saved
	        // position, or at the current selection if none was saved.
	        UploadImageTask uploadTask = new UploadImageTask(getActivity());

	        uploadTask.setTaskListener(new TaskListener<String>() {

				@Override
				public void onTaskComplete(String url) {
					insertImageTag(url);
				}

				@Override
				public void onTaskFailed(Exception e) {
					Toast.makeText(CommentDialog.this.getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
				}
	        	
	        });
        	uploadTask.execute(picturePath);
	 
	    }
	 
	  
	}
	
	/**
	 * Wraps the current selection in a tag pair, or inserts an empty pair at the cursor when
	 * nothing is selected.
	 */
	public class TagWrapperListener implements View.OnClickListener {
		
		private String startTag;
		private String endTag;
		private EditText textArea;
		
		public TagWrapperListener(String startTag, String endTag, EditText textArea) {
			this.startTag = startTag;
			this.endTag = endTag;
			this.textArea = textArea;
		}

		@Override
		public void onClick(View v) {
			// A selection made backwards starts after its end, so the two are put in order.
			int cursorStart = Math.min(textArea.getSelectionStart(), textArea.getSelectionEnd());
			int cursorEnd = Math.max(textArea.getSelectionStart(), textArea.getSelectionEnd());
			
			String text = textArea.getText().toString();
			
			String highlightedText = text.substring(cursorStart, cursorEnd);
			
			// Example: "ab" with the cursor at 1 and <b> gives "a<b></b>b". The cursor moves to
			// 1+3=4, between the tags, so typing goes inside them.
			if (highlightedText.equals("")) {
				String begin = text.substring(0, cursorStart);
				String end = text.substring(cursorStart, text.length());
				textArea.setText(begin + startTag + endTag + end);

				textArea.setSelection(cursorStart + startTag.length());
			} else {
				// Example: "hello" with 0..2 selected and <i> gives "<i>he</i>llo". The selection
				// is not set again afterwards.
				String begin = text.substring(0, cursorStart);
				String end = text.substring(cursorEnd, text.length());
				textArea.setText(begin + startTag + highlightedText + endTag + end);
			}

			
		}
		
	}
	
}
