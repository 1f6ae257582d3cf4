/*
 * Wraps each call to the backend. Every operation fills a parameter map, sends it through
 * GetUrlResult as a form body, and maps the JSON reply with Gson onto a result type. Each
 * operation catches any exception, whether from the network, an HTTP error status or bad JSON, and
 * returns a failure object built from it, or an empty list, rather than throwing. Device name and
 * app version are cached in static fields shared by all instances. The constructor's Context is
 * used for package info and connectivity.
 */
package com.lorsalin.hezarsharj;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsalin.hezarsharj.dataentities.AccountInfo;
import com.lorsalin.hezarsharj.dataentities.OperationResult;
import com.lorsalin.hezarsharj.dataentities.Order;
import com.lorsalin.hezarsharj.dataentities.OrderAndJson;
import com.lorsalin.hezarsharj.dataentities.PaymentRequestResult;
import com.lorsalin.hezarsharj.dataentities.PaymentResult;
import com.lorsalin.hezarsharj.dataentities.Ticket;
import com.lorsalin.hezarsharj.dataentities.VerifyResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

/**
 * Class for connect to server and return results as JSON objects
 */
public class Server {

    /**
     * Every endpoint URL below is built from this base, so changing it moves all requests.
     */
    public static final String BaseUrl = "https://service.example";
    public static final String RegisterUrl = BaseUrl + "/account/register";
    public static final String VerifyUrl = BaseUrl + "/account/verify";
    public static final String TicketListUrl = BaseUrl + "/account/ticket/list";
    public static final String CreateTicketUrl = BaseUrl + "/account/ticket/create";
    public static final String PurchaseCreditUrl = BaseUrl + "/account/wallet/purchase";
    public static final String PurchaseChargeByBankUrl = BaseUrl + "/account/charge/purchase";
    public static final String PurchaseChargeByWalletUrl = BaseUrl + "/account/charge/purchasebywallet";
    public static final String OrderListUrl = BaseUrl + "/account/charge/list";
    public static final String AccountInfoUrl = BaseUrl + "/account/info";
    public static final boolean DEBUG= true;
    public Context context;

    public Server(Context context) {

        // Runs before any request can be made. On releases older than Froyo it turns HTTP
        // keep-alive off for the whole process.
        this.disableConnectionReuseIfNecessary();

        this.context = context;
    }
    /**
     * Static, so the value is computed once per process and shared by every Server instance.
     */
    private static String
            _device;	//cached model name
    private static String
            _version;	//cached version
    public String GetDeviceString()
    {
        if (_device != null)
            return _device;

        // Avoids naming the maker twice. With MANUFACTURER "Acme", a MODEL of "Acme X1" stays
        // "Acme X1", while "X1" becomes "Acme X1". The check is case-sensitive.
        if (Build.MODEL.contains(Build.MANUFACTURER)) {
            _device = Build.MODEL;
        }else
        {
            _device = Build.MANUFACTURER + " " + Build.MODEL;
        }


        return _device;
    }

    /**
     * Get version from package info
     * @return cached version
     */
    public String GetVersion()
    {
        if (_version != null)
            return _version;

        // Set before the lookup, so a failed lookup caches "ERROR" and is never retried. A null
        // versionName leaves the cache empty, and the lookup runs again on the next call.
        _version = "ERROR";

        try {
            _version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return _version;
    }

    /**
     * Check for network connectivity
     * @return true for connectivity
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as offline. A network that is still
        // connecting counts as online.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }



    /*



    OPERATIONS

     */

    public OperationResult CreateTicket(String mobileNumber,String email, String title,String body) {
        OperationResult obj = null;

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            // Key spelling and casing differ between operations (mobilenumber here, mobileNumber
            // in GetAccountInfo), and each must match what its endpoint reads.
            params.put("mobilenumber", mobileNumber);
            params.put("email", email);
            params.put("title", title);
            params.put("body", body);
            Gson g = new Gson();
            String result = GetUrlResult(CreateTicketUrl,"POST", params);
            obj = g.fromJson(result, OperationResult.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            obj = new OperationResult(ex);
        }

        return obj;
    }
    public List<Ticket> GetTicketList(String mobileNumber, int itemPerPage,int pageNo) {
        List<Ticket> tickets = null;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("mobilenumber", mobileNumber);
            params.put("itemperpage", Integer.toString(itemPerPage));
            params.put("pageNo", Integer.toString(pageNo));

            Gson g = new Gson();

            Type collectionType = new TypeToken<List<Ticket>>() {
            }.getType();
            String result = GetUrlResult(TicketListUrl,"POST", params);
            tickets = g.fromJson(result, collectionType);

        } catch (Exception ex) {

            ex.printStackTrace();
            // The exception path returns an empty list instead of null, so callers can iterate the
            // result.
            tickets = new ArrayList<Ticket>();
        }

        return tickets;
    }

    public OrderAndJson GetOrderList(String mobileNumber, int itemPerPage,int pageNo) {
        OrderAndJson oj = null;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("mobilenumber", mobileNumber);
            params.put("itemperpage", Integer.toString(itemPerPage));
            params.put("pageNo", Integer.toString(pageNo));

            Gson g = new Gson();

            oj = new OrderAndJson();
            // The raw reply is kept next to the parsed list. If the request fails, the replacement
            // object holds an empty list and leaves jsonContent unset.
            oj.jsonContent = GetUrlResult(OrderListUrl,"POST", params);

            Type collectionType = new TypeToken<List<Order>>() {
            }.getType();
            oj.orders = g.fromJson(oj.jsonContent , collectionType);

        } catch (Exception ex) {

            ex.printStackTrace();
            oj = new OrderAndJson();
            oj.orders = new ArrayList<Order>();
        }

        return oj;
    }


    public PaymentResult GetPaymentResult(String url) {

        PaymentResult obj;

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            Gson g = new Gson();
            // The caller supplies the whole URL. The empty map is never encoded, because a GET
            // writes no body.
            String result = GetUrlResult(url, "GET", params);
            obj = g.fromJson(result, PaymentResult.class);

        } catch (Exception ex) {

            obj = new PaymentResult(ex);
        }

        return obj;
    }
    public AccountInfo GetAccountInfo(String mobileNumber) {
        AccountInfo acc;

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            // Device and version go with both account info and register requests, using the cached
            // values.
            params.put("mobileNumber", mobileNumber);
            params.put("device", GetDeviceString());
            params.put("appVersion",GetVersion());
            Gson g = new Gson();
           String result = GetUrlResult(AccountInfoUrl,"POST", params);
            acc = g.fromJson(result, AccountInfo.class);

        } catch (Exception ex) {

            acc = new AccountInfo(ex);
        }

        return acc;
    }
    public OperationResult Register(String mobileNumber, String shopAddress) {
        OperationResult obj;

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("mobileNumber", mobileNumber);
            params.put("device", GetDeviceString());
            params.put("appVersion",GetVersion());
            // The shop address is sent only when it is non-empty. Its key is spelled as shown, and
            // the server reads it under that name.
            if ( shopAddress != null &&  shopAddress.length() > 0) {
                params.put("shop_adress", shopAddress);
            }
            Gson g = new Gson();
            String result = GetUrlResult(RegisterUrl,"POST", params);
            obj = g.fromJson(result, OperationResult.class);

        } catch (Exception ex) {

            obj = new OperationResult(ex);
        }

        return obj;
    }

    public VerifyResult VerifyMobile(String mobileNumber, String verifyCode) {
        VerifyResult obj;

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("mobilenumber", mobileNumber);
            params.put("verificationCode", verifyCode);
            Gson g = new Gson();
            String result = GetUrlResult(VerifyUrl,"POST", params);
            obj = g.fromJson(result, VerifyResult.class);

        } catch (Exception ex) {

            obj = new VerifyResult(ex);
        }

        return obj;
    }

    public PaymentRequestResult PurchaseCredit(String mobileNumber, String amount, String bank) {
        PaymentRequestResult obj;

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("mobilenumber", mobileNumber);
            params.put("amount", amount);
            params.put("bank", bank);
            Gson g = new Gson();
            String result = GetUrlResult(PurchaseCreditUrl,"POST", params);
            obj = g.fromJson(result, PaymentRequestResult.class);

        } catch (Exception ex) {

            obj = new PaymentRequestResult(ex);
        }

        return obj;
    }

    public PaymentRequestResult PurchaseChargeByBank(String mobileNumber, String amount, String bankid,String count, String targetMobile,String operator) {
		PaymentRequestResult obj;

		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("mobilenumber", mobileNumber);
            params.put("targetmobile", targetMobile);
            params.put("operator", operator);
			// The count travels under the key tedad, unlike the other English keys.
			params.put("tedad", count);
			params.put("amount", amount);
			params.put("bank", bankid);
			Gson g = new Gson();
			String result = GetUrlResult(PurchaseChargeByBankUrl,"POST", params);
			obj = g.fromJson(result, PaymentRequestResult.class);

		} catch (Exception ex) {

			obj = new PaymentRequestResult(ex);
		}

		return obj;
	}
    public OperationResult PurchaseChargeByKpe(String mobileNumber, String amount,String count, String targetMobile, String operator) {
        OperationResult obj;

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("mobilenumber", mobileNumber);
            params.put("targetmobile", targetMobile);
            params.put("operator", operator);
            params.put("tedad", count);
            params.put("amount", amount);
            Gson g = new Gson();
            // Sends the same fields as the bank purchase except bank, posted to the wallet
            // purchase endpoint instead.
            String result = GetUrlResult(PurchaseChargeByWalletUrl,"POST", params);
            obj = g.fromJson(result, OperationResult.class);

        } catch (Exception ex) {

            obj = new OperationResult(ex);
        }

        return obj;
    }




    public static final String charset = "UTF-8";

    // Create a trust manager that does not validate certificate chains
    private void trustEveryone() {
        try {
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new X509TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Get a (raw) url request result from specific web address
     *
     * @param myurl Absolute address of the request
     * @param method HTTP request method
     * @param params Parameters sent form-urlencoded in the request body; a GET sends no body
     * @return String result
     */
    public String GetUrlResult(String myurl, String method, HashMap<String, String> params) throws Exception {

        InputStream is = null;
        HttpURLConnection conn = null;
        String contentAsString = "";
        try {

            URL url = new URL(myurl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            // The form content type is set for GET as well, even though no body follows.
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

            conn.setDoInput(true);
            // A request body would turn a GET into a POST.
            if (!method.equals("GET")) {
                conn.setDoOutput(true);

                // The body must be fully written and closed before getResponseCode, which is where
                // the request goes out and the reply is awaited. getOutputStream already opens the
                // connection, so the later connect() adds nothing for these requests.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(params));
                writer.flush();
                writer.close();
                os.close();
            }
            // Starts the query
            conn.connect();
            // For a status of 400 or above, getInputStream throws an IOException. That reaches the
            // calling operation's catch and becomes a failure result.
            int response = conn.getResponseCode();
            Log.d("", "The response code for " + myurl + " is: " + response);
            is = conn.getInputStream();

            // Convert the InputStream into a string
            contentAsString = readStream(is);
            Log.d("json", contentAsString);

        } finally {

            // Runs on success and on exceptions alike, so the stream and connection are released
            // either way while the exception still propagates.
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return contentAsString;
    }

    private String readStream(InputStream in) throws IOException {
        BufferedReader reader = null;

        String out = "";
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            // readLine strips line breaks, so a multi-line reply is joined into one line, which
            // still parses as the same JSON. The reader decodes with the platform default charset.
            while((line=reader.readLine()) != null) {
                out += line;
            }
        } catch (IOException e) {
            // A reply cut short is an error, not a shorter reply.
            e.printStackTrace();
            throw e;
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the underlying stream, so the later close in
                    // GetUrlResult finds it already closed.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return out;

    }

    private void disableConnectionReuseIfNecessary() {


        // Only devices below Froyo are affected; newer ones keep connection reuse on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
        {
            System.setProperty("http.keepAlive", "false");
        }
    }

    private String getQuery(HashMap<String, String> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // HashMap iteration order is unspecified, so the order of pairs in the body can vary. For
        // example, title "a b" and email "x@y" become title=a+b and email=x%40y, joined by & in
        // either order.
        for (String key: params.keySet()) {
            if (first){
                first = false;
            }else{
                result.append("&");

            }
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // A null value makes URLEncoder throw NullPointerException, which the calling
            // operation turns into a failure result.
            result.append(URLEncoder.encode(params.get(key), "UTF-8"));
        }
        return result.toString();
    }


}
