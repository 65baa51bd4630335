/*
 * Uploads one file to the Drupal service in 128 KB blocks on a background thread and returns the
 * service's final result. It first asks the service for a temporary upload target, then posts each
 * block as a raw body to a URL built from the host and that target. Each accepted block is also
 * fed into an MD5 digest. After the last block it sends a save command with the target, file name,
 * hex checksum, size and manage flag. A failed block ends the task with that block's failure
 * result, and other errors become failure results with localized messages.
 */
package dli.core.app.api.drupal;

import android.os.AsyncTask;

import dli.log.RTILog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

import tw.dli.R;

/**
 *
 * 分段檔案上傳
 *
 */
public class HugeUploadTask extends  AsyncTask<File, Integer, DrupalApiResult>{
    /**
     * Passed to the save command as its "manage" argument.
     */
    protected boolean isManage;

	private static final int BLOCK_SZIE = 128*1024;//128K

    private static final String CMD_INIT = "file/newTmp",
                                CMD_PUSH = "?boot=octet-stream&uri=",
                                CMD_SAVE = "file/saveTmp";

    private static char[] hexDigits = "0123456789abcdef".toCharArray();

    private String cmdUrl, uri;

    private FileInputStream stream;
    private byte[] blockData;

    private HttpClient clinet;
    private HttpPost post;
    private HttpResponse respon;

    private DrupalApiCmd cmd;
    private DrupalApiResult result;

    /**
     * Number of blocks to send; a double because it comes from Math.ceil.
     */
    private double blockTotal = 0;
    private int remain = 0;

    private long fileSize = 0; // 檔案大小
    /**
     * Stays -1 for files under one block, so progress then reports -1 as the maximum.
     */
    private int max = -1; // 進度最大值
    private DrupalService _service;

    public HugeUploadTask(DrupalService service,boolean isManage){
        _service = service;
        this.isManage=isManage;
    };

    @Override
    protected DrupalApiResult doInBackground(File... param) {
        MessageDigest md = null;
        try {
            // read file
            stream = new FileInputStream(param[0]);
            fileSize = param[0].length();

            if(fileSize < BLOCK_SZIE) {
                blockTotal = 1;
            }else{
                // 設定進度最大值
                max = (int)fileSize;
                // 分割資料塊數
                blockTotal = Math.ceil(param[0].length() / (float)BLOCK_SZIE);
                //每一塊資料的大小
                blockData = new byte[BLOCK_SZIE];
            }
            // 建立傳輸暫存檔
            cmd = new DrupalApiCmd(CMD_INIT, 1);
            result = _service.request(cmd);
            // The returned string names the temporary file and is reused for every block push and
            // for the save command.
            uri = result.getString();

            // create connect clinet
            clinet = new DefaultHttpClient();

            // url for file upload push
            cmdUrl = this._service.getHost() + CMD_PUSH + uri;

			// MD5檢查
            try {
                md =  MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ignored) {}

            // 分段上傳
            for(int i = 0; i < blockTotal; i ++) {
                // 算出各塊大小是否大於剩餘檔案大小 , 若是則為最後一塊
                remain =(int)param[0].length() - (BLOCK_SZIE * i);
                // Tracing 307200 bytes: blocks 0 and 1 leave remain at 307200 and 176128, so both
                // are full; block 2 leaves 45056, so the buffer shrinks to that length and only
                // those bytes are read and sent.
                if(remain < BLOCK_SZIE){
                    blockData = new byte[remain];
                }
                // 送出上傳資料
                result = this.sendBlockData();

                // 處理上傳結果
                if(!result.isSuccess()){
                    return result;
                }
                // The digest is updated only after the server accepts the block, so it covers the
                // sent bytes in order; if MD5 is unavailable it stays null and no checkSum is
                // sent.
                if(md!=null) {
                    md.update(blockData, 0, blockData.length);
                }

                // 上傳進度
                publishProgress((i + 1) * BLOCK_SZIE, max);
            }

            // 設置儲存上傳檔資料
            cmd = new DrupalApiCmd(CMD_SAVE, 1);
            cmd.setArgs("uri", uri);
            cmd.setArgs("fileName", param[0].getName());
			// 建立MD5檢查碼
            if(md!=null) {
                String fileMD5 = getHex(md.digest());
                cmd.setArgs("checkSum", fileMD5);
            }

			// 設置檔案大小
            try {
				cmd.setArgs("fileSize", fileSize);
				cmd.setArgs("manage", isManage);
			} catch (JSONException ignored) { }

            //　完成上傳
            return _service.request(cmd);

        } catch (FileNotFoundException e) {
            // This exception comes from opening the input stream, so the failure result carries
            // the File itself.
            return new DrupalApiResult(false, param[0], _service.getContext().getString(R.string.err_file_not_found));
        } catch(Exception e){
            return new DrupalApiResult(false, e, _service.getContext().getString(R.string.err_upload));
        }
    }
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // Progress is only logged.
        RTILog.d("trace", "upload: " + values[0] + "/" + values[1]);
    }


    // 儲存資料塊進行上傳
    private DrupalApiResult sendBlockData() {
        // Reads the next bytes from the shared stream into blockData, so blocks must be sent in
        // order; the buffer's length sets how much is read and posted.
        try {
            // 讀取暫存檔資料
            stream.read(blockData);

            // 建立網路通通道
            post = new HttpPost(cmdUrl);
            // 設置上傳資料內容
            post.setEntity(new ByteArrayEntity(blockData));
            // 執行上傳
            respon = clinet.execute(post);
            // 處理上傳結果
            if(respon.getStatusLine().getStatusCode() == 200 ) {
                // Success needs a 200 status and a body of exactly "true"; any other body is kept
                // in the failure result.
                return EntityUtils.toString(respon.getEntity()).equals("true") ?
                        new DrupalApiResult(true, null, null) :
                        new DrupalApiResult(false, EntityUtils.toString(respon.getEntity()), _service.getContext().getString(R.string.err_upload));
            }else{
                // A non-200 status gives a failure whose message includes the status code.
                return new DrupalApiResult(false, respon, _service.getContext().getString(R.string.err_http_error, respon.getStatusLine().getStatusCode()));
            }
        } catch (IllegalArgumentException e){
            return new DrupalApiResult(false, e, _service.getContext().getString(R.string.err_connect_error));
        } catch (IOException e) {
            return new DrupalApiResult(false, e, _service.getContext().getString(R.string.err_connect_error));
        }
    }

    /**
     * Turns each byte into two lowercase hex digits; masking with 0xf drops sign extension, so
     * byte 0xA3 gives 'a' then '3'.
     */
    private static String getHex(byte[] raw) {
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) {
            hex.append(hexDigits[(b >> 4) & 0xf]).append(hexDigits[b & 0xf]);
        }
        return hex.toString();
    }
}
