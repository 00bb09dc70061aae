/*
 * Builds the welcome tutorial page: feature text joined from SpannableString pieces into one
 * TextView, a note line, and four buttons that each open a manual document. onCreateView binds the
 * views through setters and attaches listeners that pass 1 to 4 to openManual. openManual maps the
 * number to a Uri through getManualUri and fires an ACTION_VIEW intent. In one onCreateView pass
 * the text can be set twice, first by applyBulletSpans while spansApplied is false and then by
 * showWelcomeText, whose text is what stays on screen.
 */
package com.zalnedex.connect.ui.view.tutorials;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.zalnedex.connect.R;

public final class TutorialWelcomeFragment extends Fragment {
   /**
    * Stays false until showWelcomeText first runs. Later onCreateView calls on the same instance
    * skip applyBulletSpans, whose spans already sit on the shared string objects.
    */
   private boolean spansApplied;
   public TextView textView;
   public Button button100;
   public Button button200;
   public Button button400;
   public Button buttonTgt;
   public TextView buttonNote;
   private String noteText = "Click the buttons below to download the owner's manual for your ACME Bluetooth speaker";
   /**
    * These objects are reused across view recreation, so spans set on them persist in every later
    * concatenation.
    */
   private SpannableString introText = new SpannableString("ACME Remote uses Bluetooth Low Energy (BLE) to connect to and add these features to your ACME Bluetooth Speaker:\n\n");
   private SpannableString tuneFmText = new SpannableString("Tune FM Presets\n");
   private SpannableString saveFmText = new SpannableString("Save FM Presets\n");
   private SpannableString eqText = new SpannableString("Adjust between 4 EQ settings\n");
   private SpannableString bassTrebleText = new SpannableString("Adjust bass and treble levels\n");
   private SpannableString volumeText = new SpannableString("Wirelessly adjust volume on FM, AUX, and BT\n");
   private SpannableString firmwareText = new SpannableString("Receive notifications for firmware updates\n\n");
   private SpannableString bleNoteText;

   /**
    * bleNoteText is assigned here rather than at its declaration; showWelcomeText appends it as
    * the final, unbulleted piece.
    */
   public TutorialWelcomeFragment() {
      new SpannableString("Setup two Bullfrog speakers in Double Kick mode\n");
      this.bleNoteText = new SpannableString("NOTE: BLE does NOT transmit audio. This is only used for the ACME Remote App to control your speaker.  You still need to pair and connect your phone to standard Bluetooth from your phone's Bluetooth settings to stream audio.");
      new SpannableString("\u00ae");
   }

   private final void applyBulletSpans() {
      // BulletSpan(15) leaves a 15-pixel gap between bullet and text, and each span covers its
      // whole string, trailing newline included.
      this.tuneFmText.setSpan(new BulletSpan(15), 0, this.tuneFmText.length(), 0);
      this.saveFmText.setSpan(new BulletSpan(15), 0, this.saveFmText.length(), 0);
      this.eqText.setSpan(new BulletSpan(15), 0, this.eqText.length(), 0);
      this.bassTrebleText.setSpan(new BulletSpan(15), 0, this.bassTrebleText.length(), 0);
      this.volumeText.setSpan(new BulletSpan(15), 0, this.volumeText.length(), 0);
      this.firmwareText.setSpan(new BulletSpan(15), 0, this.firmwareText.length(), 0);
      // This order places the FM lines before EQ and omits the BLE note. The view keeps this text
      // only until showWelcomeText replaces it in the same onCreateView pass.
      this.getTextView().setText(TextUtils.concat(this.introText, this.tuneFmText, this.saveFmText, this.eqText, this.bassTrebleText, this.volumeText, this.firmwareText));
   }

   /**
    * Starts from a default Uri, which is returned for any number outside 1 to 4; each matching
    * case returns its own Uri directly. For example, 3 gives its own document, while 0 or 5 gives
    * the default.
    */
   private final Uri getManualUri(int manual) {
      Uri uri = Uri.parse("http://www.acme-audio.example/app/manuals/speaker_systems/bullfrogBF200/BF400.pdf");
      switch(manual) {
      case 1:
         uri = Uri.parse("http://www.acme-audio.example/app/manuals/speaker_systems/bullfrogBF100/BF100.pdf");
         return uri;
      case 2:
         uri = Uri.parse("http://www.acme-audio.example/app/manuals/speaker_systems/bullfrogBF200/BF200.pdf");
         return uri;
      case 3:
         uri = Uri.parse("http://www.acme-audio.example/app/manuals/speaker_systems/bullfrogBF400/BF400.pdf");
         return uri;
      case 4:
         uri = Uri.parse("https://www.acme-audio.example/app/manuals/nsntg.pdf");
         return uri;
      default:
         return uri;
      }
   }

   private final void openManual(int manual) {
      // ACTION_VIEW lets the system choose an app able to open the Uri; if no app can handle it,
      // startActivity throws ActivityNotFoundException.
      Intent intent = new Intent(Intent.ACTION_VIEW, this.getManualUri(manual));
      this.startActivity(intent);
   }

   private final void showWelcomeText() {
      // Puts EQ and bass/treble ahead of the FM lines and appends the BLE note. The bullets from
      // applyBulletSpans still show because the same span-carrying objects are concatenated.
      this.getTextView().setText(TextUtils.concat(this.introText, this.eqText, this.bassTrebleText, this.tuneFmText, this.saveFmText, this.volumeText, this.firmwareText, this.bleNoteText));
      this.spansApplied = true;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View root = inflater.inflate(R.layout.fragment_tutorial_welcome, container, false);
      this.setManualLayout(root.findViewById(R.id.manualLayout));
      this.setButton100(root.findViewById(R.id.tutorial_100));
      this.setButton200(root.findViewById(R.id.tutorial_200));
      this.setButton400(root.findViewById(R.id.tutorial_400));
      this.setButtonTgt(root.findViewById(R.id.tutorial_tgt));
      // Each button passes a fixed number to openManual, and getManualUri maps that number to its
      // document.
      this.getButton100().setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View it) {
            TutorialWelcomeFragment.this.openManual(1);
         }
      });
      this.getButton200().setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View it) {
            TutorialWelcomeFragment.this.openManual(2);
         }
      });
      this.getButton400().setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View it) {
            TutorialWelcomeFragment.this.openManual(3);
         }
      });
      this.getButtonTgt().setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View it) {
            TutorialWelcomeFragment.this.openManual(4);
         }
      });
      // Must be bound before applyBulletSpans and showWelcomeText, since both write through
      // getTextView.
      this.setTextView(root.findViewById(R.id.manualText));
      if (!this.spansApplied) {
         this.applyBulletSpans();
      }

      this.setButtonNote(root.findViewById(R.id.buttonNote));
      // Overrides whatever text the layout gives this view.
      this.getButtonNote().setText(this.noteText);
      this.showWelcomeText();
      return root;
   }

   /**
    * This and the other view getters return null before onCreateView has bound the views.
    */
   public final Button getButton100() {
      return this.button100;
   }

   public final Button getButton200() {
      return this.button200;
   }

   public final Button getButton400() {
      return this.button400;
   }

   public final TextView getButtonNote() {
      return this.buttonNote;
   }

   public final Button getButtonTgt() {
      return this.buttonTgt;
   }

   public final TextView getTextView() {
      return this.textView;
   }

   public final void setButton100(Button button) {
      this.button100 = button;
   }

   public final void setButton200(Button button) {
      this.button200 = button;
   }

   public final void setButton400(Button button) {
      this.button400 = button;
   }

   public final void setButtonNote(TextView buttonNote) {
      this.buttonNote = buttonNote;
   }

   public final void setButtonTgt(Button buttonTgt) {
      this.buttonTgt = buttonTgt;
   }

   /**
    * Receives the layout view and stores nothing.
    */
   public final void setManualLayout(ConstraintLayout layout) {
   }

   public final void setTextView(TextView textView) {
      this.textView = textView;
   }
}
