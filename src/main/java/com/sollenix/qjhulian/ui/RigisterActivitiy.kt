/*
 * Collects a username and a twice-typed password, checks them on the device, posts them as form
 * fields to the registration URL, and reports the server's answer in a toast or dialog. The
 * confirm button's listener runs the checks in order and calls register only when all of them
 * pass. register builds the form list, shows the progress bar and hands a callback to HttpOp. Both
 * callbacks switch to the UI thread to hide the progress bar before showing anything. Two eye
 * icons each switch masking on one password field and keep their state in the view's tag.
 */
package com.sollenix.qjhulian.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.sollenix.http.FormKeyData
import com.sollenix.http.HttpCallBack
import com.sollenix.http.HttpOp
import com.sollenix.qjhulian.R
import com.sollenix.qjhulian.ui.service.ApiUrl
import com.sollenix.qjhulian.ui.service.BaseActivity
import java.io.IOException

class RigisterActivitiy : BaseActivity() {

    /**
     * Made visible when a request starts and hidden again in both callbacks.
     */
    var loading: ProgressBar? = null
    private lateinit var nameEdit: EditText
    private lateinit var pwdEt: EditText
    private lateinit var pwdEt2: EditText
    private lateinit var loginYj: ImageView
    private lateinit var loginYj2: ImageView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so this call stays above it.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.activity_register)
        val activitiy = this
        loading = findViewById(R.id.login_loading)
        nameEdit = findViewById(R.id.accountEt)
        pwdEt = findViewById(R.id.pwdEt)
        pwdEt2 = findViewById(R.id.pwdEt2)
        // The first failing check shows its toast and stops, so only one message appears per tap.
        // The request is sent only when all four checks pass.
        findViewById<TextView>(R.id.btn).setOnClickListener {

            if (TextUtils.isEmpty(nameEdit.text)) {
                Toast.makeText(activitiy, "请输入注册的用户名", Toast.LENGTH_LONG).show()
            } else if (TextUtils.isEmpty(pwdEt.text)) {
                Toast.makeText(activitiy, "请输入密码", Toast.LENGTH_LONG).show()
            } else if (TextUtils.isEmpty(pwdEt2.text)) {
                Toast.makeText(activitiy, "请再次输入密码", Toast.LENGTH_LONG).show()
            } else if (pwdEt.text.toString() != pwdEt2.text.toString()) {
                Toast.makeText(activitiy, "两次输入的密码不一致！", Toast.LENGTH_LONG).show()
            } else {
                register()
            }
        }
        // The tag holds whether the password is currently hidden
        loginYj = findViewById(R.id.login_yj)
        loginYj.tag = true
        // The first tap shows plain text, because the tag starts as true. Each later tap flips the
        // icon, the tag and the transformation together.
        loginYj.setOnClickListener {
            if (loginYj.tag == true) {
                loginYj.setImageResource(R.drawable.icon_eye_on)
                loginYj.tag = false
                pwdEt.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                loginYj.setImageResource(R.drawable.icon_eye_off)
                loginYj.tag = true
                pwdEt.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
        loginYj2 = findViewById(R.id.login_yj2)
        loginYj2.tag = true
        // Same toggle as above, for the confirmation field.
        loginYj2.setOnClickListener {
            if (loginYj2.tag == true) {
                loginYj2.setImageResource(R.drawable.icon_eye_on)
                loginYj2.tag = false
                pwdEt2.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                loginYj2.setImageResource(R.drawable.icon_eye_off)
                loginYj2.tag = true
                pwdEt2.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
        setToolbar()
    }


    private fun setToolbar() {
        val activity = this
        val btn = findViewById<View>(R.id.nav_msg_back)
        // The back arrow behaves like the system back key.
        btn.setOnClickListener { activity.onBackPressed() }
    }

    private fun register() {
        // The trim lambda strips every leading and trailing character up to and including the
        // space, so control characters are removed as well.
        val edataAcc = nameEdit.text.toString().trim { it <= ' ' }
        val edataPwd = pwdEt.text.toString().trim { it <= ' ' }
        // Read from the same field as the account, so "acc" and "uname" always carry the same
        // text.
        val edataName = nameEdit.text.toString().trim { it <= ' ' }
        val http = HttpOp()
        // Keys go into the list in the order acc, pwd, uname. The password sent is the trimmed
        // one, while the match check above used the raw text.
        val list = ArrayList<FormKeyData>()
        var data = FormKeyData()
        data.strKey = "acc"
        data.strValue = edataAcc
        list.add(data)
        data = FormKeyData()
        data.strKey = "pwd"
        data.strValue = edataPwd
        list.add(data)
        data = FormKeyData()
        data.strKey = "uname"
        data.strValue = edataName
        list.add(data)
        val strUrl = ApiUrl.strOnRegUrl
        // Set before the send, so the spinner is up for the whole request.
        loading!!.visibility = View.VISIBLE
        http.SendPostFormData(strUrl, list, object : HttpCallBack {
            override fun onFailure(url: String, e: IOException) {
                // Views and toasts are touched only through runOnUiThread.
                runOnUiThread {
                    loading!!.visibility = View.GONE
                    Toast.makeText(this@RigisterActivitiy, e.message, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(url: String, code: Int, strBody: String) {
                runOnUiThread {
                    loading!!.visibility = View.GONE
                    // The user has left the screen: no dialog over its closed window.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // Status 200 means success and 201 means the name is already taken. Any other
                    // code only hides the spinner and shows nothing.
                    if (200 == code) {
                        showRegistSuccessDialog()
                    } else if (201 == code) {
                        val msg = getString(R.string.registe_error_hasuser)
                        showRegistErrorDialog(msg)
                    }
                }
            }
        })
    }

    private fun showRegistSuccessDialog() {
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(R.string.nav_userReg)
                .setMessage(R.string.registe_success)
                .setCancelable(false)
                .setNegativeButton(R.string.sure) { dialog, id ->
                    dialog.dismiss()
                    // Closing the activity returns to the screen that opened it.
                    finish()
                }
        builder.show()
    }

    private fun showRegistErrorDialog(msg: String) {
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(R.string.nav_userReg)
                .setMessage(msg)
                .setNegativeButton(R.string.sure) { dialog, id -> dialog.dismiss() }
        builder.show()
    }
}
