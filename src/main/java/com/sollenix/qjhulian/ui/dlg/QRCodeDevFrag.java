/*
 * Turns a Wi-Fi name and password typed by the user into a QR code image. When the view is
 * created, both fields are refilled from values SpUtil kept from the last successful generation.
 * Confirm requires both trimmed fields to be non-empty. It then renders the code into the image
 * view, hides the top layout and saves the trimmed values back for next time.
 */
package com.sollenix.qjhulian.ui.dlg;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.util.SpUtil;
import com.yxing.ScanCodeConfig;

public class QRCodeDevFrag extends Fragment implements View.OnClickListener{

    private EditText wlanName;
    private EditText wlanPsd;
    private Button confirm;
    private ImageView ewm;
    private LinearLayout topLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView= inflater.inflate(R.layout.frag_scan_dev, container, false);
        wlanName=contentView.findViewById(R.id.wifiname);
        wlanPsd=contentView.findViewById(R.id.wifipsd);
        confirm=contentView.findViewById(R.id.confirm);
        ewm=contentView.findViewById(R.id.erweima);
        topLayout=contentView.findViewById(R.id.top_layout);

        confirm.setOnClickListener(this);
        //软件启动后显示上次输入的wifi账号密码
        String sName=SpUtil.getString(getActivity(),"wlanName").trim();
        String sPwd=SpUtil.getString(getActivity(),"wlanPsd").trim();
        // A stored password is restored only when a stored name exists; a password saved alone is
        // left out of the field.
        if (!TextUtils.isEmpty(sName)) {
            wlanName.setText(sName);
            if (!TextUtils.isEmpty(sPwd)) {
                wlanPsd.setText(sPwd);
            }
        }
        return contentView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm: //点击了生成二维码
                Log.i("wlb", "点击了生成二维码");
                if (TextUtils.isEmpty(wlanName.getText().toString().trim())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.input_wlan_name), Toast.LENGTH_LONG).show();
                    return;
                }
                // A password is required, so a name with a blank or all-space password stops here
                // with a toast and no code is drawn.
                if (TextUtils.isEmpty(wlanPsd.getText().toString().trim())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.input_wlan_psd), Toast.LENGTH_LONG).show();
                    return;
                }
                //显示二维码
                Bitmap qrCode= ScanCodeConfig.createQRCode(wlanName.getText().toString().trim()+" \n "+wlanPsd.getText().toString().trim());
                // The bitmap encodes the name, a space, a line break, a space, then the password;
                // for example, name Home and password abc123 become Home, space, newline, space,
                // abc123.
                ewm.setImageBitmap(qrCode);
                // The input area is hidden once the code is shown, and the values saved next are
                // written only after both checks passed, so empty values are never stored from
                // here.
                topLayout.setVisibility(View.GONE);
                //需要记住wifi的账号密码
                SpUtil.putString(getActivity(),"wlanName",wlanName.getText().toString().trim());
                SpUtil.putString(getActivity(),"wlanPsd",wlanPsd.getText().toString().trim());

                break;
        }
    }
}
