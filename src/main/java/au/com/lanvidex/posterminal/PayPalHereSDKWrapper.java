/*
 * Keeps the PayPal access and refresh tokens in one shared instance, with each token held in
 * static fields both as plain text and as an encrypted string, plus an expiry date. The encrypted
 * strings and the expiry are stored as one table row per mode (sandbox or live). Tokens from the
 * login redirect come in encrypted under INIT_KEY; the set_*_init methods re-encrypt them under
 * the user's password, and set_exp_date must run before SaveToDB, which formats the expiry.
 * getAccess_token loads the row for the current mode when no plain token is held. The URL builders
 * add the user credentials and device serial to mid-tier requests.
 */
package au.com.lanvidex.posterminal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

public class PayPalHereSDKWrapper {
    public static final String MID_TIER_URL="https://pos-vendor.example/clients/api/PayPalMidTier/";
    private static boolean isInit=false;

    private static String LOG_TAG=PayPalHereSDKWrapper.class.getSimpleName();


    private static PayPalHereSDKWrapper mInstance = null;

    public static Activity mCurrentActivity = null;

    public static boolean busy = false;
    public static String WorkingOn = "";

    /**
     * Token expiry; null until LoadFromDB, set_exp_date or a parse succeeds, and RemoveReg resets
     * it, so it must be set before isTokensExpired or SaveToDB.
     */
    private static Date ExirationDate = null;


    /**
     * Strategy passed to ConnectReader; the login screen uses SEARCH_AND_CONNECT.
     */
    public enum e_connect_method
    {
        LAST_ACTIVE,
        SEARCH_AND_CONNECT,
        AUTO_CONNECT
    }


    /**
     * Filled from shared preferences by getInstance; it is re-read on each call while it stays
     * null.
     */
    public static String last_pp_reader=null;
    /**
     * The login screen checks this before it tries to connect a reader.
     */
    public static boolean PayPalSDKInitialized = false;
    private static boolean first_connect=true;



    /**
     * Deletes the rows for both sandbox and live, unlike SaveToDB, which replaces only the row for
     * the current mode.
     */
    public void RemoveReg()
    {
        TDataBase.db.delete(PAYPAL_TABLE_NAME,null,null);
        access_token_enc=null;
        refresh_token_enc=null;
        ExirationDate=null;
        access_token=null;
        refresh_token=null;
    }


    /**
     * Reads columns by position (encrypted access, encrypted refresh, expiry text), in the order
     * SaveToDB inserts them. With no matching row, the fields keep their values.
     */
    private void LoadFromDB()
    {
        Cursor c=TDataBase.db.rawQuery("Select * from "+PAYPAL_TABLE_NAME+" where IsSandbox="+(isSandBox()?"1":"0"),null);
        if (c.getCount()>0)
        {
            c.moveToFirst();
            access_token_enc=c.getString(0);
            refresh_token_enc=c.getString(1);

            // This pattern must match the one in SaveToDB, or the stored expiry cannot be parsed.
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
            try {
                ExirationDate = format.parse(c.getString(2));
            }
            catch (ParseException e)
            {
                ExirationDate=null;
            }

            // decrypt returns null on failure, so with a changed user password the plain tokens
            // stay null and each getAccess_token call queries the table again.
            access_token=decrypt(access_token_enc,UserData.getInstance().pwd());
            refresh_token=decrypt(refresh_token_enc,UserData.getInstance().pwd());


        }
        c.close();
    }


    /*
    возвращает указатель на объект
     */
    public static PayPalHereSDKWrapper getInstance()
    {
        // Runs before the instance check, so the saved reader name is loaded on the first call.
        if (last_pp_reader==null)
        {
            SharedPreferences sp=POSApplication.getInstance().getSharedPreferences("settings.xml",Context.MODE_PRIVATE);
            last_pp_reader=sp.getString("LAST_PAYPAY_READER",null);
        }
        if(mInstance == null)
        {
            mInstance = new PayPalHereSDKWrapper();

        }

        return mInstance;
    }



    private static final String PAYPAL_TABLE_NAME="PayPalData";

    public static boolean sandBox = false;
    public static boolean isSandBox()
    {
        return sandBox;
    }

    /**
     * The two branches differ only in the sandbox flag; user name, password, client name and
     * device serial are URI-encoded into the query.
     */
    public String goPayPalUrl()
    {
        if (isSandBox())

            return MID_TIER_URL+"goPayPal?sandbox=1&user="+Uri.encode(UserData.getInstance().uname)+"&pwd="+Uri.encode(UserData.getInstance().pwd())+"&client="+Uri.encode(UserData.getInstance().ClientName)+"&serial="+Uri.encode(tMisc.DeviceSN());
        else
            return MID_TIER_URL+"goPayPal?sandbox=0&user="+Uri.encode(UserData.getInstance().uname)+"&pwd="+Uri.encode(UserData.getInstance().pwd())+"&client="+Uri.encode(UserData.getInstance().ClientName)+"&serial="+Uri.encode(tMisc.DeviceSN());



    }

    public boolean initMerchant()
    {
        return false;
    }

    public void DisconnectReader()
    {
    }

    public boolean ConnectReader(e_connect_method method)
    {
        return true;
    }


    public static boolean isEMVReaderConnected()
    {
        return false;
    }


    public boolean initSDK(final Activity act)
    {
        return false;
    }

    /**
     * Key under which tokens arrive from the login redirect, used only by the *_init setters.
     */
    private final static String INIT_KEY="INIT_KEY_PLACEHOLDER";

    /**
     * Each token has a plain form for use and an encrypted form for storage; after the init
     * setters run, the encrypted form is under the user password.
     */
    private static String access_token;
    private static String access_token_enc;
    private static String refresh_token;
    private static String refresh_token_enc;



    /**
     * Loads lazily, and only for the mode that isSandBox returns when called, so set sandBox
     * before the first call.
     */
    public String getAccess_token()
    {
        if (access_token==null)
        {
            LoadFromDB();
        }
        return access_token;
    }

    /**
     * True only when the current time is strictly after the stored expiry.
     */
    public boolean isTokensExpired()
    {
        Date now =new Date();
        return now.compareTo(ExirationDate)>0;
    }

    /**
     * Puts the plain refresh token in the query, so a token must be held (loaded or set) before
     * this is built.
     */
    public String RefreshPage()
    {
        return MID_TIER_URL+"refresh?sandbox="+(isSandBox()?"1":"0")+"&user="+Uri.encode(UserData.getInstance().uname)+"&pwd="+Uri.encode(UserData.getInstance().pwd())+"&client="+Uri.encode(UserData.getInstance().ClientName)+"&serial="+Uri.encode(tMisc.DeviceSN())+"&token="+Uri.encode(refresh_token);
    }


    /**
     * Accepts the token only if it decrypts under key to a non-empty string; otherwise both the
     * encrypted and plain values stay as they were.
     */
    public void set_access_token(String token, String key)
    {
        String Tmp = decrypt(token,key);
        if (Tmp != null && (!Tmp.toLowerCase().equals("")))
        {
            access_token_enc=token;
            access_token=Tmp;
        }
    }

    public void set_refresh_token(String token, String key)
    {

        String Tmp = decrypt(token,key);
        if (Tmp != null && (!Tmp.toLowerCase().equals("")))
        {
            refresh_token_enc=token;
            refresh_token=Tmp;
        }
    }

    /**
     * Delete and insert share one transaction, so the current-mode row is replaced as a whole. Any
     * exception, such as a null expiry in format, skips setTransactionSuccessful, and
     * endTransaction rolls both steps back.
     */
    public void SaveToDB()
    {
        TDataBase.db.beginTransaction();
        try
        {
            TDataBase.db.delete(PAYPAL_TABLE_NAME, "IsSandbox="+(isSandBox()?"1":"0"), null);
            TDataBase.db.execSQL("Insert Into "+PAYPAL_TABLE_NAME+" Values ('" + access_token_enc + "','" + refresh_token_enc + "','" + new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(ExirationDate) + "',"+(isSandBox()?"1":"0")+")");
            TDataBase.db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {

        }
        finally
        {
            TDataBase.db.endTransaction();
        }
    }

/**
 * Expiry is the current time plus the given seconds; for example "3600" gives one hour after the
 * call. A null or non-numeric value throws NumberFormatException to the caller.
 */
public void set_exp_date(String expInsecs)
{
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.SECOND, Integer.valueOf(expInsecs));
    ExirationDate=calendar.getTime();

}




    /**
     * Decrypts with INIT_KEY, then re-encrypts under the user password so the stored form matches
     * what LoadFromDB decrypts. If decryption failed, the previous plain value is the one
     * encrypted.
     */
    public void set_access_token_init(String token)
    {
        set_access_token(token,INIT_KEY);
        access_token_enc = Encrypt(access_token,UserData.getInstance().pwd());
    }
    public void set_refresh_token_init(String token)
    {
    set_refresh_token(token,INIT_KEY);
    refresh_token_enc=Encrypt(refresh_token,UserData.getInstance().pwd());
}





    /**
     * Output is Base64 of salt(16) + IV(16) + SHA-1 of the key(20) + AES-CBC ciphertext; for
     * example, a 5-byte text pads to 16 bytes, giving 68 bytes before encoding. Returns null on
     * any exception.
     */
    private String Encrypt(String plainttext,String password)
    {
        try {
            //key derivation using 1000 password iterations
            byte[] salt=new byte[128/8];
            // A fresh salt and IV on each call give different output for the same text and
            // password.
            Random rnd=new SecureRandom();
            rnd.nextBytes(salt);

            byte[] iv=new byte[128/8];
            rnd.nextBytes(iv);

            //prepare key
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // PBKDF2 with 1000 iterations and a 256-bit key; decrypt must use the same count and
            // length to derive the same key.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);

            Key secretKey = factory.generateSecret(pbeKeySpec);

            //prepare cipher
            IvParameterSpec IV = new IvParameterSpec(iv);
            byte[] tmp=secretKey.getEncoded();

            MessageDigest md5 = MessageDigest.getInstance("SHA-1");
            byte[] keyHash=md5.digest(tmp);



            Cipher cp = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            cp.init(Cipher.ENCRYPT_MODE, secretKey,IV);

            byte[] message=cp.doFinal(plainttext.getBytes());

            //compose output binary
            byte[] buffer = new byte[salt.length + iv.length + keyHash.length + message.length];

            System.arraycopy(salt, 0, buffer, 0          , salt.length);
            System.arraycopy(iv, 0, buffer, salt.length  , iv.length);
            System.arraycopy(keyHash, 0, buffer, salt.length+iv.length, keyHash.length);
            System.arraycopy(message, 0, buffer, salt.length+iv.length+keyHash.length, message.length);

            // Flag 0 is Base64.DEFAULT, the same flag decrypt uses.
            String hex=new String(Base64.encode(buffer,0));
            return hex;

        } catch  (Exception ex) {
            ex.printStackTrace();
        }
        return null;

    }

    /**
     * Splits the decoded bytes at fixed offsets 16, 32 and 52, which only fits Encrypt's layout.
     * The 20 hash bytes are sliced off, and the key is derived again from the password and the
     * stored salt. Any exception yields null.
     */
    private String decrypt(String hexstr,String password)
    {
        try {
            byte[] cipher=Base64.decode(hexstr,0);
            //extract salt, iv, hash and message from ciphertext
            byte[] salt=  Arrays.copyOfRange(cipher, 0, (128/8));
            byte[] iv  =  Arrays.copyOfRange(cipher, (128/8), (128/8)+(128/8));
            byte[] hash = Arrays.copyOfRange(cipher, (128/8)+(128/8), (128/8)+(128/8)+20);
            byte[] ciph =  Arrays.copyOfRange(cipher, (128/8)+(128/8)+20,cipher.length);

            //regenerate key from password
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
            Key secretKey = factory.generateSecret(pbeKeySpec);
            byte[] keyHash=secretKey.getEncoded();
            IvParameterSpec IV = new IvParameterSpec(iv);
            //decrypt message
            Cipher cp = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            cp.init(Cipher.DECRYPT_MODE, secretKey,IV);
            byte[] original=cp.doFinal(ciph);
            return new String(original);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }



}
