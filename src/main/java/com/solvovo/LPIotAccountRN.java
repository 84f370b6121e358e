/*
 * Exposes cloud IoT account operations to JavaScript as the native module LPIotAccountRN: sign-up,
 * confirmation, code resend, password reset, sign-in, sign-out, login-state query, member lookup
 * and skill toggle. The constructor gets the account interface once from the manager singleton.
 * Every bridge method first checks that this interface is non-null and otherwise replies at once
 * with status 1. Each method then builds one result map and passes the request, with an anonymous
 * IotCloudCallback, to the account object. Whichever callback path fires fills the map and invokes
 * the JS callback. The numeric status codes mostly follow the groups published through
 * getConstants, with per-method differences noted below.
 */
package com.solvovo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.iotlib.LPAWSIOTAccount;
import com.zentalia.lpvr.iotlib.LPAWSIOTManager;
import com.zentalia.lpvr.lpvrbean.ResponseEntity;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;

import java.util.HashMap;
import java.util.Map;

// 实现IoT账号。
public class LPIotAccountRN extends ReactContextBaseJavaModule {
    /**
     * Used for the preference lookup in getLPLoginState and the event emitter in sendEvent. It is
     * the same context handed to the base class.
     */
    private ReactApplicationContext mReactContext;
    /**
     * Null when the manager singleton could not be obtained. The methods treat that as a request
     * failure instead of throwing.
     */
    private LPAWSIOTAccount mLPAWSIOTAccount; //云账号操作接口
    /**
     * Only used in the constructor to obtain the account interface.
     */
    private LPAWSIOTManager mLPAWSIOTManager;
    private LPAVSManager lpavsManager;

    /**
     * The receiver is registered before the account lookup, so it is in place even when the
     * manager is unavailable. RNModulePackage builds one instance per React context.
     */
    public LPIotAccountRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        //注册账号广播
        IntentFilter accountFilter = new IntentFilter();
        accountFilter.addAction("com.zentalia.LPIOTAccountStateChangeNotify");
        accountFilter.setPriority(Integer.MAX_VALUE);
        // A new receiver is registered on each construction with the in-process local broadcast
        // manager. Only broadcasts with this action sent through that manager reach it.
        LocalBroadcastManager.getInstance(mReactContext).registerReceiver(new AccountStateReceiver(), accountFilter);
        //获取云操作接口
        mLPAWSIOTManager = LPAWSIOTManager.getInstance(mReactContext);
        // If getInstance returns null, mLPAWSIOTAccount stays null and every bridge method
        // short-circuits with status 1.
        if (mLPAWSIOTManager != null) {
            mLPAWSIOTAccount = mLPAWSIOTManager.getLPAWSIOTAccount();
        }
    }

    @Override
    public String getName() {
        // JS looks this module up in NativeModules under this exact name, so renaming it breaks
        // the JS side.
        return "LPIotAccountRN";
    }

    //注册常量
    @Override
    public Map<String, Object> getConstants() {
        // The nested maps are exposed on the JS module object, e.g.
        // lp_iot_request_result.lp_iot_request_fail == 1. The integers must stay in step with the
        // values the callbacks below write to status.
        final Map<String, Object> constants = new HashMap<>();
        //登录结果
        Map<String, Object> authResult = new HashMap<>();
        authResult.put("lp_iot_auth_success", 0);
        authResult.put("lp_iot_auth_fail", 1);

        //注销结果
        Map<String, Object> logoutResult = new HashMap<>();
        logoutResult.put("lp_iot_logout_success", 0);
        logoutResult.put("lp_iot_logout_fail", 1);

        //效验token结果
        Map<String, Object> tokenCheckResult = new HashMap<>();
        tokenCheckResult.put("lp_iot_token_success", 0);
        tokenCheckResult.put("lp_iot_token_failed", 1);

        //请求结果
        Map<String, Object> requestResult = new HashMap<>();
        requestResult.put("lp_iot_request_success", 0);
        requestResult.put("lp_iot_request_fail", 1);
        // The string-message failure paths of the account requests report 3, the value of
        // lp_iot_request_result_error.
        requestResult.put("lp_iot_request_parameter_empty", 2);
        requestResult.put("lp_iot_request_result_error", 3);

        //查找用户，检查账号状态结果
        Map<String, Object> userConfirmResult = new HashMap<>();
        // In LPIoTConfirmationUserWithEmail, CONFIRMED maps to 0 and UNCONFIRMED to 2. An unknown
        // status, a missing result and an exception map to 3. A string error from the service maps
        // to 1, the value of lp_iot_user_inexistence.
        userConfirmResult.put("lp_iot_user_exist", 0);
        userConfirmResult.put("lp_iot_user_inexistence", 1);
        userConfirmResult.put("lp_iot_user_unverified", 2);
        userConfirmResult.put("lp_iot_user_request_fail", 3);

        constants.put("lp_iot_auth_result", authResult);
        constants.put("lp_iot_logout_result", logoutResult);
        constants.put("lp_iot_tokencheck_result", tokenCheckResult);
        constants.put("lp_iot_request_result", requestResult);
        constants.put("lp_iot_user_confirm_result", userConfirmResult);
        return constants;
    }

    /**
     * 注册
     *
     * @param iotName       账号名称
     * @param iotPassword   账号密码
     * @param responseState 回调(status)
     */
    @ReactMethod
    public void LPIoTSignup(String iotName, String watchCateNo, String iotPassword, final Callback responseState) {

        // There is one map per call, filled by whichever path runs. The early return and each
        // callback path invoke responseState once each.
        final WritableNativeMap result = new WritableNativeMap();
        // Without an account interface the method replies status 1 (lp_iot_request_fail) and never
        // contacts the service.
        if (mLPAWSIOTAccount == null) {
            result.putInt("status", 1);
            result.
                    putString("message", "Request failure!");
            responseState.invoke(result);
            return;
        }
        // watchCateNo is forwarded after the password, an order that differs from this method's JS
        // signature (name, watchCateNo, password).
        mLPAWSIOTAccount.iotSignUp(iotName, iotPassword, watchCateNo, new IotCloudCallback() {
            /**
             * 请求成功.
             *
             * @param responseEntity 回调泛型实体，响应数据结构详情查看 {@link ResponseEntity}.
             */
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                // Success carries only status 0; the response entity is not read.
                result.putInt("status", 0);
                responseState.invoke(result);
            }

            /**
             * 请求失败.
             *
             * @param e 异常实体
             */
            @Override
            public void onFailure(Exception e) {
                // On the exception path the reply is status 1, with the exception text appended to
                // a fixed prefix.
                result.putInt("status", 1);
                result.
                        putString("message", "Request failure： " + e.getMessage());
                responseState.invoke(result);
            }

            /**
             * 返回错误信息.
             *
             * @param msg 错误信息
             */
            @Override
            public void onFailure(String msg) {
                // When the service reports an error message, the reply is status 3 with the
                // service text passed through unchanged.
                result.putInt("status", 3);
                result.
                        putString("message", msg);
                responseState.invoke(result);
            }
        });
    }

    /**
     * 验证号码
     *
     * @param iotName       账号名称
     * @param vfCode        验证码
     * @param responseState 回调(status)
     */
    @ReactMethod
    public void LPIoTConfirmEmailAddress(String iotName, String vfCode, final Callback responseState) {

        final WritableNativeMap result = new WritableNativeMap();
        if (mLPAWSIOTAccount == null) {
            result.putInt("status", 1);
            result.
                    putString("message", "Request failure!");
            responseState.invoke(result);
            return;
        }
        // Confirms a sign-up with the verification code. Replies use the same 0/1/3 scheme as
        // LPIoTSignup.
        mLPAWSIOTAccount.iotConfirmSignup(iotName, vfCode, new IotCloudCallback() {
            /**
             * 请求成功.
             *
             * @param responseEntity 回调泛型实体，响应数据结构详情查看 {@link ResponseEntity}.
             */
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                result.putInt("status", 0);
                responseState.invoke(result);
            }

            /**
             * 请求失败.
             *
             * @param e 异常实体
             */
            @Override
            public void onFailure(Exception e) {
                result.putInt("status", 1);
                result.
                        putString("message", "Request failure! " + e.getMessage());
                responseState.invoke(result);
            }

            /**
             * 返回错误信息.
             *
             * @param msg 错误信息
             */
            @Override
            public void onFailure(String msg) {

                result.putInt("status", 3);
                result.
                        putString("message", msg);
                responseState.invoke(result);
            }
        });
    }

    /**
     * 重新发送
     *
     * @param iotName       账号名称
     * @param responseState 回调(status)
     */
    @ReactMethod
    public void LPIoTResendConfirmationCode(String iotName, final Callback responseState) {

        final WritableNativeMap result = new WritableNativeMap();
        if (mLPAWSIOTAccount == null) {
            result.putInt("status", 1);
            result.
                    putString("message", "Request failure!");
            responseState.invoke(result);
            return;
        }
        // Asks the service to send the confirmation code again for the named account; only the
        // account name is needed.
        mLPAWSIOTAccount.iotResendConfirmCode(iotName, new IotCloudCallback() {
            /**
             * 请求成功.
             *
             * @param responseEntity 回调泛型实体，响应数据结构详情查看 {@link ResponseEntity}.
             */
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                result.putInt("status", 0);
                responseState.invoke(result);
            }

            /**
             * 请求失败.
             *
             * @param e 异常实体
             */
            @Override
            public void onFailure(Exception e) {
                result.putInt("status", 1);
                result.
                        putString("message", "Request failure! " + e.getMessage());
                responseState.invoke(result);
            }

            /**
             * 返回错误信息.
             *
             * @param msg 错误信息
             */
            @Override
            public void onFailure(String msg) {
                result.putInt("status", 3);
                result.
                        putString("message", msg);
                responseState.invoke(result);
            }
        });
    }

    /**
     * 忘记密码
     *
     * @param iotName       账号名称
     * @param responseState 回调(status)
     */
    @ReactMethod
    public void LPIoTSendForgetPasswordToEmail(String iotName, final Callback responseState) {
        final WritableNativeMap result = new WritableNativeMap();
        if (mLPAWSIOTAccount == null) {
            result.putInt("status", 1);
            result.
                    putString("message", "Request failure!");
            responseState.invoke(result);
            return;
        }
        // Starts the forgotten-password request. LPIoTSendResetPassword completes it through
        // iotConfirmForgetPassword with a verification code and a new password.
        mLPAWSIOTAccount.iotForgetPassword(iotName, new IotCloudCallback() {
            /**
             * 请求成功.
             *
             * @param responseEntity 回调泛型实体，响应数据结构详情查看 {@link ResponseEntity}.
             */
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                result.putInt("status", 0);
                responseState.invoke(result);
            }

            /**
             * 请求失败.
             *
             * @param e 异常实体
             */
            @Override
            public void onFailure(Exception e) {
                result.putInt("status", 1);
                result.
                        putString("message", "Request failure! " + e.getMessage());
                responseState.invoke(result);
            }

            /**
             * 返回错误信息.
             *
             * @param msg 错误信息
             */
            @Override
            public void onFailure(String msg) {
                result.putInt("status", 3);
                result.
                        putString("message", msg);
                responseState.invoke(result);
            }
        });
    }

    /**
     * 重设密码
     *
     * @param iotName       账号名称
     * @param vfCode        验证码
     * @param newPassword   新密码
     * @param responseState 回调(status)
     */
    @ReactMethod
    public void LPIoTSendResetPassword(String iotName, String vfCode, String newPassword, final Callback responseState) {

        final WritableNativeMap result = new WritableNativeMap();
        if (mLPAWSIOTAccount == null) {
            result.putInt("status", 1);
            result.
                    putString("message", "Request failure!");
            responseState.invoke(result);
            return;
        }
        // This is the confirm step of the password reset. Name, code and new password are
        // forwarded in the order received.
        mLPAWSIOTAccount.iotConfirmForgetPassword(iotName, vfCode, newPassword, new IotCloudCallback() {
            /**
             * 请求成功.
             *
             * @param responseEntity 回调泛型实体，响应数据结构详情查看 {@link ResponseEntity}.
             */
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                result.putInt("status", 0);
                responseState.invoke(result);
            }

            /**
             * 请求失败.
             *
             * @param e 异常实体
             */
            @Override
            public void onFailure(Exception e) {
                result.putInt("status", 1);
                result.
                        putString("message", "Request failure! " + e.getMessage());
                responseState.invoke(result);
            }

            /**
             * 返回错误信息.
             *
             * @param msg 错误信息
             */
            @Override
            public void onFailure(String msg) {
                result.putInt("status", 3);
                result.
                        putString("message", msg);
                responseState.invoke(result);
            }
        });
    }

    //账号登录
    @ReactMethod
    public void LPIoTLogin(final String iotName, final String iotPassword, final Callback responseState) {
        final WritableNativeMap result = new WritableNativeMap();

        if (mLPAWSIOTAccount == null) {
            result.putInt("status", 1);
            result.
                    putString("message", "Request failure!");
            responseState.invoke(result);
            return;
        }

        mLPAWSIOTAccount.iotSignIn(iotName, iotPassword, new IotCloudCallback() {
            /**
             * 请求成功.
             *
             * @param responseEntity 回调泛型实体，响应数据结构详情查看 {@link ResponseEntity}.
             */
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                // The defaults are the name passed in, an empty message and status 2. They remain
                // when responseEntity is null.
                String userName = iotName;
                String message = "";
                int statuscode = 2;
                if (responseEntity != null) {
                    // The server-side username replaces the input only when the result object
                    // exists and its username is non-empty.
                    if (responseEntity.getResult() != null && !TextUtils.isEmpty(responseEntity.getResult().getUsername())) {
                        userName = responseEntity.getResult().getUsername();
                    }

                    if (!TextUtils.isEmpty(responseEntity.getMessage())) {
                        message = responseEntity.getMessage();
                    }

                    // The status is the response code string parsed as an integer; e.g. code "0"
                    // gives status 0. parseInt throws NumberFormatException for a non-numeric
                    // code.
                    statuscode = Integer.parseInt(responseEntity.getCode());
                }
                result.putInt("status", statuscode);
                result.putString("message", message);

                // userInfo has the same keys as in getLPLoginState. token, lastupdate and
                // refreshToken are always empty strings here, and account is the resolved name.
                WritableNativeMap userInfo = new WritableNativeMap();
                userInfo.putString("token", "");
                userInfo.putString("lastupdate", "");
                userInfo.putString("refreshToken", "");
                userInfo.putString("account", userName);
                userInfo.putString("password", iotPassword);
                result.putMap("userInfo", userInfo);

                responseState.invoke(result);
            }

            /**
             * 请求失败.
             *
             * @param e 异常实体
             */
            @Override
            public void onFailure(Exception e) {
                result.putInt("status", 1);
                result.
                        putString("message", "Request failure! " + e.getMessage());
                responseState.invoke(result);
            }

            /**
             * 返回错误信息.
             *
             * @param msg 错误信息
             */
            @Override
            public void onFailure(String msg) {
                // A string error gives status 3, as in the other account requests.
                result.putInt("status", 3);
                result.
                        putString("message", msg);
                responseState.invoke(result);
            }
        });
    }
    //LPLogout
    @ReactMethod
    public void LPLogout(final Callback responseState) {
        final WritableNativeMap result = new WritableNativeMap();
        if (mLPAWSIOTAccount == null) {
            result.putInt("status", 1);
            result.
                    putString("message", "Request failure!");
            responseState.invoke(result);
            return;
        }

        mLPAWSIOTAccount.iotSignout(new IotCloudCallback() {

            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                // Unlike the other requests, success here also carries the message "success".
                result.putInt("status", 0);
                result.putString("message", "success");
                responseState.invoke(result);
            }


            @Override
            public void onFailure(Exception e) {
                result.putInt("status", 1);
                result.
                        putString("message", "Request failure! " + e.getMessage());
                responseState.invoke(result);
            }

            /**
             * 返回错误信息.
             *
             * @param msg 错误信息
             */
            @Override
            public void onFailure(String msg) {
                // Logout reports a service error message with status 1 rather than 3, the value of
                // lp_iot_logout_fail. JS therefore cannot tell it apart from the exception path by
                // status alone.
                result.putInt("status", 1);
                result.
                        putString("message", msg);
                responseState.invoke(result);
            }
        });
    }




    //获取登录状态
    @ReactMethod
    public void getLPLoginState(final Callback responseState) {
        final WritableNativeMap result = new WritableNativeMap();
        if (mLPAWSIOTAccount == null) {
            result.putInt("status", 1);
            result.
                    putString("message", "failure!");
            responseState.invoke(result);
            return;
        }
        // This method is synchronous and makes no network request. Account state 0 means logged
        // in; any other value gives status 1 with no userInfo.
        boolean accountstate = mLPAWSIOTAccount.getAccountState() == 0;
        if (accountstate) {
            result.putInt("status", 0);
            result.putString("message", "success");
            WritableNativeMap userInfo = new WritableNativeMap();
            userInfo.putString("token", "");
            userInfo.putString("lastupdate", "");
            userInfo.putString("refreshToken", "");
            // The account name is read from the default SharedPreferences key iot_username, and is
            // empty if nothing was stored. password is always empty here.
            userInfo.putString("account", PreferenceManager.getDefaultSharedPreferences(mReactContext).getString("iot_username", ""));
            userInfo.putString("password", "");
            result.putMap("userInfo", userInfo);
        } else {
            result.putInt("status", 1);
            result.
                    putString("message", "failure!");
        }
        responseState.invoke(result);
    }

    //检查号码，是否存在回调(status)
    @ReactMethod
    public void LPIoTConfirmationUserWithEmail(String iotName, String iotEmail, final Callback responseState) {
        final WritableNativeMap result = new WritableNativeMap();
        if (mLPAWSIOTAccount == null) {
            result.putInt("status", 1);
            result.
                    putString("message", "Request failure： mLPAWSIOTAccount == null");
            responseState.invoke(result);
            return;
        }

        mLPAWSIOTAccount.iotLookupMember(iotName, iotEmail, new IotCloudCallback() {
            /**
             * 请求成功.
             *
             * @param responseEntity 回调泛型实体，响应数据结构详情查看 {@link ResponseEntity}.
             */
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                // Only a non-null entity with a non-null result is inspected. Its userStatus is
                // compared exactly, so any other spelling or case falls to status 3.
                if (responseEntity != null && responseEntity.getResult() != null) {
                    if (TextUtils.equals("CONFIRMED", responseEntity.getResult().getUserStatus())) {//已确定账号
                        result.putInt("status", 0);
                        result.putString("email", responseEntity.getResult().getEmail());
                        result.putString("username", responseEntity.getResult().getUsername());
                        responseState.invoke(result);
                    } else if (TextUtils.equals("UNCONFIRMED", responseEntity.getResult().getUserStatus())) { //未验证账号
                        result.putInt("status", 2);
                        result.putString("email", responseEntity.getResult().getEmail());
                        result.putString("username", responseEntity.getResult().getUsername());
                        responseState.invoke(result);
                    } else {
                        result.putInt("status", 3);
                        result.putString("message", "Request failure: Unknown state");
                        responseState.invoke(result);
                    }
                    // This return keeps the fallback reply below from invoking the callback a
                    // second time.
                    return;
                }
                result.putInt("status", 3);
                result.
                        putString("message", "Request failure: responseEntity == null ");
                responseState.invoke(result);
            }

            /**
             * 请求失败.
             *
             * @param e 异常实体
             */
            @Override
            public void onFailure(Exception e) {
                result.putInt("status", 3);
                result.
                        putString("message", "network error： " + (e != null ? e.getMessage() : ""));
                responseState.invoke(result);
            }

            /**
             * 返回错误信息.
             *
             * @param msg 错误信息
             */
            @Override
            public void onFailure(String msg) {
                result.putInt("status", 1);
                result.
                        putString("message", msg);
                responseState.invoke(result);
            }
        });
    }

    //启用或关闭skill
    @ReactMethod
    public void iotEnabledSkill(boolean enable, final Callback responseState) {
        final WritableNativeMap result = new WritableNativeMap();
        if (mLPAWSIOTAccount == null) {
            result.putInt("status", 1);
            result.
                    putString("message", "Request failure!");
            responseState.invoke(result);
            return;
        }
        // The skill toggle replies 0 with message "Success" on success, 1 with the exception
        // message, and 2 with the service message. The Log calls only trace which path ran.
        mLPAWSIOTAccount.iotEnabledSkill(enable, new IotCloudCallback() {
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                Log.i("enableSkill", "onSuccess  0 ");
                result.putInt("status", 0);
                result.
                        putString("message", "Success");
                responseState.invoke(result);
            }

            @Override
            public void onFailure(Exception e) {
                Log.e("enableSkill", "onFailure  1 " + e.getMessage());
                result.putInt("status", 1);
                result.
                        putString("message", e.getMessage());
                responseState.invoke(result);
            }

            @Override
            public void onFailure(String msg) {
                Log.e("enableSkill", "onFailure  2  : " + msg);
                result.putInt("status", 2);
                result.
                        putString("message", msg);
                responseState.invoke(result);
            }
        });
    }
    /**
     * Registered in the constructor, this receiver checks the action again before reading the
     * account-state extra, which defaults to -1 when absent.
     */
    class AccountStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zentalia.LPIOTAccountStateChangeNotify".equals(intent.getAction())) {
                intent.getIntExtra("com.zentalia.lpvr.iotlib.ACCOUNT_STATE", -1);
                //如果需要在Aws账号变化时做什么事，可以在这里处理
            }
        }
    }

    /**
     * 账号状态改变 通知js侧
     *
     */
    private void sendEvent(int state) {
        // The state is emitted as the JS event LPVSAccountStateChangeNotify only while the React
        // instance is active. Otherwise it is dropped, since getJSModule needs a live catalyst
        // instance.
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LPVSAccountStateChangeNotify", state);
        }
    }
}
