/*
 * Dialog that uses the page-number layout and title and sends the reader to a typed page through
 * gotoPageInterface. Its argument is cast to Context for the Dialog constructor, so only a Context
 * that implements the interface can be passed. Pressing the go button or finishing entry on the
 * keyboard checks the number and navigates if it is in range. The dialog then closes whether or
 * not the number was valid.
 */
package com.dralaren.document;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.book.R;

public class OutlineDialog extends Dialog {
   
   private final gotoPageInterface turn;

   /**
    * Empties the entry on every show, so the previous input is not kept between openings.
    */
   protected void onStart()
   {
	   super.onStart();
	   final EditText pageNumberEntry = (EditText) findViewById(R.id.pageNumberTextEdit);
       pageNumberEntry.setText("");
   }
   
   public OutlineDialog(gotoPageInterface context) {
       super((Context) context);
      
      this.turn=context;
      setTitle("输入页码");
      setContentView(R.layout.gotopage);
      Button goToPageButton = (Button) findViewById(R.id.goToButton);
      goToPageButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            goToPageAndDismiss();
         }
      });

      final EditText pageNumberEntry = (EditText) findViewById(R.id.pageNumberTextEdit);
      pageNumberEntry.setText("");
      pageNumberEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
               goToPageAndDismiss();
               return true;
            }
            return false;
         }
      });
   }

   private void goToPageAndDismiss() {
      navigateToPage();
      dismiss();
   }

   private void navigateToPage() {
      final EditText pageNumberEntry = (EditText) findViewById(R.id.pageNumberTextEdit);
      int number;
      try {
         number = Integer.parseInt(pageNumberEntry.getText().toString());
      } catch (NumberFormatException e) {
         // empty or non-numeric input counts as out of range
         number = 0;
      }
      // The valid range is 1 to getPageCount(). With 3 pages, input 3 becomes gotoPage(2), while 4
      // or an empty field only shows the toast.
      if(number<1||number>turn.getPageCount())
    	  Toast.makeText(getContext(),"请输入: 1-"+turn.getPageCount(),2000).show();
      else
    	  turn.gotoPage(number-1);
   }
}
