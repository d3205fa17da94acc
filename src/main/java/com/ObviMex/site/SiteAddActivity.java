/*
 * Form screen for adding or editing one DVR site. onCreate fills the fields from an existing
 * DvrSiteList entry when the intent's "index" is zero or more, or from QR-code extras when it is
 * negative. onClick sends the save button to ServerAdd, and it only lets the push checkbox stay
 * ticked once the user confirms a dialog. ServerAdd checks the fields in a fixed order and then
 * writes to the shared DvrSiteList. The selectedIndex read in onCreate later decides whether
 * ServerAdd modifies an entry or appends one. A saved password is never put in the form; a marker
 * text is shown and the real value is kept in the field's tag.
 */
package com.ObviMex.site;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.push.DvrPush;

import java.util.regex.Pattern;

public class SiteAddActivity extends Activity implements View.OnClickListener {
	private RappManager mRappManager;
    private DvrSiteList mDvrSiteList;
    
    /**
     * Shown in the password field when editing. ServerAdd compares the field text with it to tell
     * whether the user left the saved password unchanged.
     */
    private static final String CHECK_PW = "*s'*";
    
    /**
     * Set once in onCreate from the intent. Zero or more means edit that list entry; negative
     * means add a new one.
     */
    private int selectedIndex;
    
    /**
     * Rejects the whole inserted chunk unless every character is a letter, digit or dot. Returning
     * "" drops the input and returning null keeps it, so typing "a" is kept while pasting "ab-c"
     * inserts nothing.
     */
    protected InputFilter filterAlphaNum  = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            String ps   = "^[a-zA-Z0-9.]+$";
            if (!Pattern.compile(ps).matcher(source).matches()) {

                return "";
            }

            return null;
        }
    };
    
    /**
     * Same filter with digits and dots only: "192.168" is kept, and "1a" is dropped as a whole.
     */
    protected InputFilter filterAlphaNum2  = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            String ps   = "^[0-9.]+$";
            if (!Pattern.compile(ps).matcher(source).matches()) {

                return "";
            }

            return null;
        }
    };
    
    
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras;
        DvrSite item;
        EditText   txtSiteName, txtSiteIP, txtSitePort, txtSiteID, txtSitePW;
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add);
        
        mRappManager = RappManager.getInstance();
        findViewById(R.id.DVR_Add_BtnDVRAdd).setOnClickListener(this);
        
        // When push is off, the group is only hidden. The checkbox still exists, so ServerAdd can
        // read it in either case.
        if (DvrPush.getInstance(this).enablePush()) {
            findViewById(R.id.push_enable).setOnClickListener(this);
        }
        else {
            findViewById(R.id.push_group).setVisibility(View.GONE);
        }
        
        extras = getIntent().getExtras();
        // The caller must pass extras holding "index", since they are read without a null check.
        selectedIndex = extras.getInt("index");
        
        mDvrSiteList = DvrSiteList.getInstance(this);
        if(selectedIndex >= 0) {
            item = mDvrSiteList.GetDVR(selectedIndex);
            
            txtSiteName = findViewById(R.id.DVR_Add_EditView_Name);
            txtSiteName.setText(item.m_strName);
            
            txtSiteIP = findViewById(R.id.DVR_Add_EditView_IP);
            txtSiteIP.setText(item.m_strIP);
            
            txtSitePort = findViewById(R.id.DVR_Add_EditView_Port);
            txtSitePort.setText(Integer.toString(item.m_iPort));
            
            txtSiteID = findViewById(R.id.DVR_Add_EditView_ID);
            txtSiteID.setText(item.m_strID);
            
            txtSitePW = findViewById(R.id.DVR_Add_EditView_Password);
            // The stored password goes into the tag rather than the text. If the field still reads
            // CHECK_PW at save time, ServerAdd takes the tag value back.
            txtSitePW.setText(CHECK_PW);
            txtSitePW.setTag(item.m_strPW);
            
            CheckBox push_en = findViewById(R.id.push_enable);
            push_en.setChecked(item.m_pushEn);
            // The "registered" suffix appears only when push is enabled and the push status equals
            // 1.
            if (item.m_pushEn && item.m_pushSt == 1) {
                push_en.setText(getText(R.string.push_enable) + "(" + getText(R.string.registered) + ")");
            }
        }
        else {
            // For a QR-code add, "IP" fills both the name and the address. The port is filled only
            // for site types other than 2, the same rule ServerAdd uses to require a port.
            if(extras.getInt("QRCODE") == 1) {
                txtSiteName = findViewById(R.id.DVR_Add_EditView_Name);
                txtSiteName.setText(extras.getString("IP"));
                
                txtSiteIP = findViewById(R.id.DVR_Add_EditView_IP);
                txtSiteIP.setText(extras.getString("IP"));
                
                if(RappManager.getSiteType(txtSiteIP.getText().toString()) != 2) {
                    txtSitePort = findViewById(R.id.DVR_Add_EditView_Port);
                    txtSitePort.setText(extras.getString("PORT"));
                }
                    
                
                txtSiteID = findViewById(R.id.DVR_Add_EditView_ID);
                txtSiteID.setText(extras.getString("ID"));
                
                String pw = extras.getString("PW");
                
                // A missing or empty "PW" falls back to "00000", and a toast tells the user which
                // default was used.
                if (pw == null || pw.length() == 0) {
                    txtSitePW = findViewById(R.id.DVR_Add_EditView_Password);
                    txtSitePW.setText("00000");
                    
                    Toast.makeText(this, getText(R.string.default_password) + " [ 00000 ]", Toast.LENGTH_LONG).show();
                }
                else {
                    txtSitePW = findViewById(R.id.DVR_Add_EditView_Password);
                    txtSitePW.setText(pw);
                }
                    
                
                // Focus goes to the password, so the user can review or change it before saving.
                txtSitePW.requestFocus();
            }
        }
    }

    public void onStop() {
        // RappManager is notified before the framework's own stop handling. onStart does the
        // reverse and calls super first.
        RappManager.activityStop(this);
        super.onStop();
    }
    
    @Override
    public void onStart() {
        super.onStart();

        RappManager.activityStart(this, false);
    }
    
    

    	
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.DVR_Add_BtnDVRAdd) {
            // On a failed check, ServerAdd has already shown a warning, so the screen stays open.
            // Result 1 is set only on a successful save.
            if(!ServerAdd()){
                return;
            }
            
            setResult(1);
            finish();
            
        } else if (view.getId() == R.id.push_enable) {
        	
        	CheckBox push_en = (CheckBox)view;
        	// Unticking goes through with no prompt. Only ticking is intercepted.
        	if (!push_en.isChecked()) return;
        	
            /**
             * 푸시 알림 설정
             */
        	((CheckBox)findViewById(R.id.push_enable)).setChecked(false);
            
        	// Android 13 알림 권한
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && 
        			checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
        		// On Android 13 and later, with notification permission denied, the dialog adds a
        		// message about the settings check. The permission itself is not requested here.
        		RappManager.makeAlert(this)
                .setTitle(R.string.push_enable)
           		.setMessage(getString(R.string.push_service_msg) + "\n" + getString(R.string.rinfra_push_check_setting))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                	// Yes re-ticks the box. Calling setChecked from code does not fire the click
                	// listener, so the dialog does not reopen.
                	public void onClick(DialogInterface dialog, int whichButton) {
                		((CheckBox)findViewById(R.id.push_enable)).setChecked(true);
                	}
            	})
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                	// No leaves the box unticked, as it was set just before the dialog was shown.
                	public void onClick(DialogInterface dialog, int whichButton) {
                		return;
                	}
            	})
                .show();
        	}
        	else {
        		RappManager.makeAlert(this)
                .setTitle(R.string.push_enable)
           		.setMessage(R.string.push_service_msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		((CheckBox)findViewById(R.id.push_enable)).setChecked(true);
                	}
            	})
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		return;
                	}
            	})
                .show();
        	}
        	
            
        }
    }

    /**
     * Builds a DvrSite from the form and checks it in this order: name, host, port, blocked
     * domains, user ID, password, port number. The first failure shows a warning and returns false
     * without saving. Only a full pass calls ModifyDVR or AddDVR and returns true.
     */
    public boolean ServerAdd() {
    	
        DvrSite dvrItem = new DvrSite();
        EditText   txtSiteName, txtSiteIP, txtSitePort, txtSiteID, txtSitePW;

        txtSiteName = findViewById(R.id.DVR_Add_EditView_Name);
        dvrItem.m_strName = txtSiteName.getText().toString();
        // Apostrophes in the name become hyphens, so "Bob's DVR" is stored as "Bob-s DVR".
        dvrItem.m_strName = dvrItem.m_strName.replace("'", "-");
        
        txtSiteIP = findViewById(R.id.DVR_Add_EditView_IP);
        dvrItem.m_strIP = txtSiteIP.getText().toString();
        
        txtSitePort = findViewById(R.id.DVR_Add_EditView_Port);
        String siteport = txtSitePort.getText().toString();
    	
        txtSiteID = findViewById(R.id.DVR_Add_EditView_ID);
        dvrItem.m_strID = txtSiteID.getText().toString();
        
        txtSitePW = findViewById(R.id.DVR_Add_EditView_Password);
        // Matching the marker means the password was left untouched, so the original value is read
        // back from the tag.
        if(CHECK_PW.equals(txtSitePW.getText().toString())) {
            dvrItem.m_strPW = (String) txtSitePW.getTag();
        }
        else {
            dvrItem.m_strPW = txtSitePW.getText().toString();
        }
        
        CheckBox cb = findViewById(R.id.push_enable);
        dvrItem.m_pushEn = cb.isChecked();
        
        
        if(dvrItem.m_strName.length() == 0){
            AlertDialog.Builder dialog = 
            RappManager.makeAlert(SiteAddActivity.this);
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.no_site_name);
            dialog.setPositiveButton(R.string.yes, null);
            dialog.show();
            return false;
        }
        
        if(dvrItem.m_strIP.length() == 0){
            AlertDialog.Builder dialog = 
                RappManager.makeAlert(SiteAddActivity.this);
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.no_ip_host);
            dialog.setPositiveButton(R.string.yes, null);
            dialog.show();
            return false;
        }
        
        // A port is required only for site types other than 2. For type 2 an empty port is
        // accepted, and m_iPort keeps whatever DvrSite sets by default.
        if(RappManager.getSiteType(dvrItem.m_strIP) != 2) {
            if(siteport.length() == 0){
                AlertDialog.Builder dialog = 
                    RappManager.makeAlert(SiteAddActivity.this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.no_port);
                dialog.setPositiveButton(R.string.yes, null);
                dialog.show();
                return false;
            }
                
        }
        
        // For package values 0 and 1, a host containing any of the three listed domain names is
        // refused.
        if(RappManager.mPackage == 0 || RappManager.mPackage == 1){
            if(dvrItem.m_strIP.contains(".ddns-one.example") || dvrItem.m_strIP.contains(".ddns-two.example") ||dvrItem.m_strIP.contains(".ddns-three.example") ){
            
                AlertDialog.Builder dialog = 
                RappManager.makeAlert(SiteAddActivity.this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(getString(R.string.domain_warning));
                dialog.setPositiveButton(R.string.yes, null);
                dialog.show();
                return false;
            }
        }
        
        if(dvrItem.m_strID.length() == 0){
            AlertDialog.Builder dialog = 
                RappManager.makeAlert(SiteAddActivity.this);
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.no_user_name);
            dialog.setPositiveButton(R.string.yes, null);
            dialog.show();
            return false;
        }
        
       
        
        if(dvrItem.m_strPW.length() == 0){
            AlertDialog.Builder dialog = 
                RappManager.makeAlert(SiteAddActivity.this);
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.no_password);
            dialog.setPositiveButton(R.string.yes, null);
            dialog.show();
            return false;
        }
        
        // The port is parsed only when present. Non-numeric input such as "80a" throws
        // NumberFormatException and shows the same no-port warning.
        if(siteport.length() != 0) {
            try {
                dvrItem.m_iPort = Integer.parseInt(siteport);
            } catch (NumberFormatException e) {
                AlertDialog.Builder dialog = 
                    RappManager.makeAlert(SiteAddActivity.this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.no_port);
                dialog.setPositiveButton(R.string.yes, null);
                dialog.show();
                return false;
            }
        }
        
        // The selectedIndex captured in onCreate decides whether the entry at that position is
        // replaced or a new one is appended.
        if (selectedIndex >= 0) {
            mDvrSiteList.ModifyDVR(dvrItem, selectedIndex, SiteAddActivity.this);
        }
        else {
            mDvrSiteList.AddDVR(dvrItem, SiteAddActivity.this);
        }
        
        return true;
    }
}
