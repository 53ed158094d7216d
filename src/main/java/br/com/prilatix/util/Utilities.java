/*
 * Gathers static helpers that keep no state of their own. They build message dialogs from layouts,
 * fill the checkout library's payment requests for billets and card payments, read the bundled
 * city list, check storage permission and connectivity, configure the image loader, download a
 * file, create an analytics tracker and log the user out. The only outside state they touch is the
 * ImageLoader singleton, which loadImageLoaderConfigs must initialize before images load, and the
 * shared preferences that logout rewrites. Failures in file and stream work are printed and
 * returned as null or false rather than thrown.
 */
package br.com.prilatix.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.activity.WelcomeActivity;
import br.com.prilatix.entity.ResultCityEntity;
import br.com.obnelia.pslibs.checkout_in_app.transparent.vo.InstallmentVO;
import br.com.obnelia.pslibs.checkout_in_app.transparent.vo.PSBilletRequest;
import br.com.obnelia.pslibs.checkout_in_app.transparent.vo.PSTransparentDefaultRequest;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class Utilities {

    /**
     * Dismisses the dialog unless its window went away with a destroyed screen (after a rotation,
     * say), where dismiss would throw.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog.getWindow().getDecorView().getWindowToken() != null)
            dialog.dismiss();
    }

    /**
     * Builds the dialog but does not show it, so the caller must call show(). Both the back key
     * and a touch outside close it.
     */
    public static Dialog getDialogMessage(final Activity act, String title, String message) {
        Dialog dialog = new Dialog(act);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Android requires requestWindowFeature before setContentView; in the reverse order the
        // call throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_message);
        // Definição de estilo para esse caso.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Both ids must exist in the layout; if one is missing, findViewById returns null and the
        // setText below throws a NullPointerException.
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);

        tvTitle.setText(title);
        tvMessage.setText(message);

        return dialog;
    }

    /**
     * Same construction as getDialogMessage, but neither back nor an outside touch closes it. The
     * dialog stays until code calls dismiss, and no listeners are set here on anything in its
     * layout.
     */
    public static Dialog getDialogMessageDecision(final Activity act, String title, String message) {
        Dialog dialog = new Dialog(act);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_message_decision);
        // Definição de estilo para esse caso.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);

        tvTitle.setText(title);
        tvMessage.setText(message);

        return dialog;
    }

    /**
     * Copies the buyer and address fields straight into the chained setters. The one value fills
     * both total and amount with a quantity of 1. Country, description and an empty extra amount
     * are fixed, and the notification url is passed through unchanged.
     */
    public static PSBilletRequest paymentBillet(Activity activity,
                                                String documentNumber,
                                                String name,
                                                String email,
                                                String ddd,
                                                String phoneNumber,
                                                String street,
                                                String complement,
                                                String number,
                                                String neighborhood,
                                                String city,
                                                String uf,
                                                String cep,
                                                double value,
                                                String url){

        PSBilletRequest psBilletRequest = new PSBilletRequest();
        psBilletRequest.setDocumentNumber(documentNumber)
                .setName(name)
                .setEmail(email)
                .setAreaCode(ddd)
                .setPhoneNumber(phoneNumber)
                .setStreet(street)
                .setAddressComplement(complement)
                .setAddressNumber(number)
                .setDistrict(neighborhood)
                .setCity(city)
                .setState(uf)
                .setCountry("Brasil")
                .setPostalCode(cep)
                .setTotalValue(value)
                .setAmount(value)
                .setDescriptionPayment("Adição de crédito para resgate de contatos")
                .setExtraAmount("")
                .setQuantity(1)
                .setNottificationUrl(url);
        return psBilletRequest;
    }

    /**
     * Same fields as paymentBillet, except that the notification url is url and idPlan joined with
     * no separator. For example, a url ending in "/" with idPlan "42" ends in "/42". A null idPlan
     * appends the text "null", by Java string concatenation.
     */
    public static PSBilletRequest paymentBilletForPlan(Activity activity,
                                                String documentNumber,
                                                String name,
                                                String email,
                                                String ddd,
                                                String phoneNumber,
                                                String street,
                                                String complement,
                                                String number,
                                                String neighborhood,
                                                String city,
                                                String uf,
                                                String cep,
                                                double value,
                                                String url,
                                               String idPlan){

        PSBilletRequest psBilletRequest = new PSBilletRequest();
        psBilletRequest.setDocumentNumber(documentNumber)
                .setName(name)
                .setEmail(email)
                .setAreaCode(ddd)
                .setPhoneNumber(phoneNumber)
                .setStreet(street)
                .setAddressComplement(complement)
                .setAddressNumber(number)
                .setDistrict(neighborhood)
                .setCity(city)
                .setState(uf)
                .setCountry("Brasil")
                .setPostalCode(cep)
                .setTotalValue(value)
                .setAmount(value)
                .setDescriptionPayment("Adição de crédito para resgate de contatos")
                .setExtraAmount("")
                .setQuantity(1)
                .setNottificationUrl(url+idPlan);
        return psBilletRequest;
    }
    /**
     * Fills a card payment without installments: setInstallments(null) attaches no installment
     * object. Both setName and setCreditCardName take cardName, and the string totalValue is sent
     * as both total and amount. The country code is fixed to "BRA" and the extra amount to "0.00".
     */
    public static PSTransparentDefaultRequest psTransparentDefaultRequestAvulso(Activity activity,
                                                                          String document,
                                                                          String name,
                                                                          String email,
                                                                          String ddd,
                                                                          String phoneNumber,
                                                                          String address,
                                                                          String complement,
                                                                          String number,
                                                                          String neighborhood,
                                                                          String city,
                                                                          String uf,
                                                                          String cep,
                                                                          String totalValue,
                                                                          String cardName,
                                                                          String numberCreditCard,
                                                                          String cvv,
                                                                          String month,
                                                                          String year,
                                                                          String dateBirthday,
                                                                          String url){

        PSTransparentDefaultRequest psTransparentDefaultRequest = new PSTransparentDefaultRequest();
        psTransparentDefaultRequest.setDocumentNumber(document)
                .setName(cardName)
                .setEmail(email)
                .setAreaCode(ddd)
                .setPhoneNumber(phoneNumber)
                .setStreet(address)
                .setAddressComplement(complement)
                .setAddressNumber(number)
                .setDistrict(neighborhood)
                .setCity(city)
                .setState(uf)
                .setCountry("BRA")
                .setPostalCode(cep)
                .setTotalValue(totalValue)
                .setAmount(totalValue)
                .setQuantity(1)
                .setCreditCardName(cardName)
                .setCreditCard(numberCreditCard)
                .setCvv(cvv)
                .setExpMonth(month)
                .setExpYear(year)
                .setDescriptionPayment("Adição de crédito para resgate de contatos")
                .setBirthDate(dateBirthday)
                .setExtraAmount("0.00")
                .setInstallments(null)
                .setNottificationUrl(url);
        return psTransparentDefaultRequest;
    }


    /**
     * Card payment tied to a plan. It is the same as psTransparentDefaultRequestAvulso except for
     * an attached installment object, a different description and the notification url joined with
     * idPlan, as in paymentBilletForPlan.
     */
    public static PSTransparentDefaultRequest psTransparentDefaultRequestByPlan(Activity activity,
                                                                                   String document,
                                                                                   String name,
                                                                                   String email,
                                                                                   String ddd,
                                                                                   String phoneNumber,
                                                                                   String address,
                                                                                   String complement,
                                                                                   String number,
                                                                                   String neighborhood,
                                                                                   String city,
                                                                                   String uf,
                                                                                   String cep,
                                                                                   String totalValue,
                                                                                   String cardName,
                                                                                   String numberCreditCard,
                                                                                   String cvv,
                                                                                   String month,
                                                                                   String year,
                                                                                   String idPlan,
                                                                                   int qtdParcelable,
                                                                                   double valueParcelable,
                                                                                   String dateBirthday,
                                                                                   String url){

        PSTransparentDefaultRequest psTransparentDefaultRequest = new PSTransparentDefaultRequest();
        InstallmentVO installment = new InstallmentVO();
        installment.setAmount(valueParcelable);
        // Double.valueOf needs a dot-decimal string. For example, "120.00" with qtdParcelable 3
        // and valueParcelable 40.0 gives an amount of 40.0, a total of 120.0 and a quantity of 3.
        // "120,00" throws NumberFormatException and a null string throws NullPointerException,
        // both before any request is returned.
        installment.setTotalAmount(Double.valueOf(totalValue));
        installment.setQuantity(qtdParcelable);
        psTransparentDefaultRequest.setDocumentNumber(document)
                .setName(cardName)
                .setEmail(email)
                .setAreaCode(ddd)
                .setPhoneNumber(phoneNumber)
                .setStreet(address)
                .setAddressComplement(complement)
                .setAddressNumber(number)
                .setDistrict(neighborhood)
                .setCity(city)
                .setState(uf)
                .setCountry("BRA")
                .setPostalCode(cep)
                .setTotalValue(totalValue)
                .setAmount(totalValue)
                .setQuantity(1)
                .setCreditCardName(cardName)
                .setCreditCard(numberCreditCard)
                .setCvv(cvv)
                .setExpMonth(month)
                .setExpYear(year)
                .setDescriptionPayment("Adição de crédito para resgate de contatos através do plano")
                .setBirthDate(dateBirthday)
                .setExtraAmount("0.00")
                .setInstallments(installment)
                .setNottificationUrl(url+idPlan);
        return psTransparentDefaultRequest;
    }


    @Nullable
    public static ResultCityEntity loadResultCities(Context context){
        InputStream in = null;
        try {
            in = context.getAssets().open("city/json.txt");
            // The reader is not closed separately; closing the underlying stream in finally
            // releases the asset either way. On Android the default charset it uses is UTF-8.
            InputStreamReader reader = new InputStreamReader(in);
            ResultCityEntity entity = new Gson().fromJson(reader, ResultCityEntity.class);
            // If getResult() returns null, isEmpty throws, and the NullPointerException catch
            // below turns that into null.
            if(entity != null && !entity.getResult().isEmpty()){
                return entity;
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }catch(NullPointerException e){
            e.printStackTrace();
            return null;
        } finally {
            // closeQuietly accepts null, which covers the case where open itself failed.
            closeQuietly(in);
        }
    }

    /**
     * Esse método verifica se o aplicativo tem permissão de leitura e escrita no armazenamento externo.
     *
     * @return boolean
     */
    public static boolean isStoragePermissionGranted(Context context) {
        boolean retorno = true;
        // Runtime permissions exist only from API 23, and Context.checkSelfPermission is only
        // available there, so the version check also guards that call.
        if (Build.VERSION.SDK_INT >= 23) {

            // Both read and write must be granted; if either one is missing, the method returns
            // false.
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                Log.v("PERMISSION","Permission is granted");
                retorno = true;
            } else {

                Log.v("PERMISSION","Permission is revoked");
                retorno = false;
            }
        }
        else
        { //Concessão automática se a versão do SDK for inferior à 23.

            Log.v("PERMISSION","Permission is granted");
            retorno = true;
        }
        return retorno;

    }

    /**
     * Esse método verifica se o celular/tablet tem uma conexão válida.
     *
     * @return boolean
     */
    public static boolean verifyConnection(Context context) {

        // The network state must be readable, which Android allows only with the
        // ACCESS_NETWORK_STATE permission.
        ConnectivityManager conectivtyManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network; otherwise the
        // network must be both available and connected to count. The info is fetched three times,
        // once per check.
        return ((conectivtyManager.getActiveNetworkInfo() != null && conectivtyManager.getActiveNetworkInfo().isAvailable()
                && conectivtyManager.getActiveNetworkInfo().isConnected()));
    }

    /**
     * Método para init de config do Image Loader.
     *
     * @param ctx Context
     */
    public static final void loadImageLoaderConfigs(Context ctx) {
        // These options become the defaults for every display call that passes no options of its
        // own: each image is cached both in memory and on disk.
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
                .defaultDisplayImageOptions(displayImageOptions)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .diskCacheSize(150 * 1024 * 1024)
                .memoryCacheSize(25 * 1024 * 1024)
                .threadPoolSize(3)
                .taskExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .writeDebugLogs()
                .build();

        // Initializes the shared ImageLoader singleton, which must happen before any image is
        // displayed through it anywhere in the app.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Baixa o arquivo do sistema de diretórios na internet.
     *
     * @param urlFile Uri do arquivo na internet.
     * @param fileOutput Arquivo que será escrito.
     */
    public static boolean downloadFile(String urlFile, File fileOutput) {
        HttpURLConnection urlCon = null;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(urlFile);
            urlCon = (HttpURLConnection) url.openConnection();
            // 30000 ms is 30 seconds each for connecting and for waiting on any single read, not a
            // limit on the whole download.
            urlCon.setReadTimeout(30000);
            urlCon.setConnectTimeout(30000);
            urlCon.setDoInput(true);
            urlCon.setRequestMethod("GET");
            urlCon.connect();
            in = urlCon.getInputStream();
            fos = new FileOutputStream(fileOutput);
            byte[] buff = new byte[1024];
            int lido=0;
            // read returns the number of bytes it filled, or -1 at the end. Only that count is
            // written because the last chunk is usually partial; a 2500-byte body, for example, is
            // copied as 1024, 1024 and 452.
            while((lido=in.read(buff))!=-1){
                fos.write(buff, 0, lido);
                fos.flush();
            }
            // The file is closed before returning true so that an error while closing still leads
            // to false; the second close in finally then does nothing.
            fos.close();
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each resource may still be null if the failure came before it was opened, which is
            // why closeQuietly and the null check on the connection are needed.
            closeQuietly(fos);
            closeQuietly(in);
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }
        return false;
    }

    /**
     * Closes the stream if it is not null, and prints rather than rethrows any IOException, so
     * cleanup in finally blocks cannot replace the method's result.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a new tracker on every call, using the id stored in a string resource. The screen
     * name set here is carried by the hits sent later through the returned tracker, and
     * advertising id collection is switched on.
     */
    public static Tracker getTrackerGA(Context context, String screenName){
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
        Tracker tracker = googleAnalytics.newTracker(context.getResources().getString(R.string.GOOGLE_ANALYTICS_ID));
        tracker.setScreenName(screenName);
        tracker.enableAdvertisingIdCollection(true);
        return tracker;
    }


    public static void logout(SharedPreferences preferences, Activity act){
        // Putting null for a string key removes it from the preferences. The FCM id itself is
        // kept, and only the must-change flag is set. commit writes synchronously, so the cleared
        // session is stored before WelcomeActivity starts.
        preferences.edit()
                .putString(Constants.SHARED_USER_ONLINE, null)
                .putString(Constants.SHARED_USER_TOKEN, null)
                .putBoolean(Constants.SHARED_USER_FCMID_MUST_CHANGE, true)
                .commit();

        Intent i = new Intent(act, WelcomeActivity.class);
        act.startActivity(i);
        // The current activity is finished, so back does not return to the logged-in screen.
        act.finish();
        // overridePendingTransition takes effect only when called right after startActivity or
        // finish, which is why it comes last.
        act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }
}
