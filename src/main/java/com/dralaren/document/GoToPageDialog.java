/*
 * Dialog that reads a one-based page number and moves the reader there through gotoPageInterface.
 * The constructor casts its argument to Context, so the implementer must be a Context, such as the
 * activity showing the dialog. The go button and the keyboard's done or unspecified action both
 * check the number. They call gotoPage when it is in range and dismiss the dialog either way.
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

public class GoToPageDialog extends Dialog {
   
   private final gotoPageInterface turn;

   /**
    * Clears the field each time the dialog is shown, so a number typed earlier does not reappear.
    */
   protected void onStart()
   {
	   super.onStart();
	   final EditText pageNumberEntry = (EditText) findViewById(R.id.pageNumberTextEdit);
       pageNumberEntry.setText("");
   }
   
   public GoToPageDialog(gotoPageInterface context) {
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
      // With 10 pages, input 5 calls gotoPage(4). Input 0, 11 or text shows the hint "1-10" and
      // moves nowhere.
      if(number<1||number>turn.getPageCount())
    	  Toast.makeText(getContext(),"请输入: 1-"+turn.getPageCount(),2000).show();
      else
    	  turn.gotoPage(number-1);
   }
}
