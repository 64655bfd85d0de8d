/*
 * Downloads a JSON array of PreferenceHost entries off the UI thread, then on the UI thread writes
 * each entry into the "PreferenceHost" ComplexPreferences store. If the download yields nothing
 * and the store is still empty, the bundled styler/HostStyler.json asset seeds it instead. A
 * successful download also records the current time under UpdateApk.PREFERENCE_LASTMODIFIED and
 * shows a toast with the entry count.
 */
package com.dalteria.myreader.app.update;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.dalteria.common.preference.ComplexPreferences;
import com.dalteria.common.preference.PreferenceHost;
import com.dalteria.common.utils.AssetsUtils;
import com.dalteria.common.utils.NetUtils;
import com.dalteria.myblechat.utils.PreferencesUtils;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.myblechat.app.CrashHandler;

public class UpdatePrefTask extends AsyncTask<String, Integer, PreferenceHost[]> {
    private Context mContext;

    public UpdatePrefTask(Context context) {
        mContext = context;
    }

    @Override
    protected PreferenceHost[] doInBackground(String... params) {
        try {
            // 添加网络是否可用判断
            if (!NetUtils.isConnected(mContext)) {
                // A null result reaches onPostExecute, which uses the bundled asset only when the
                // store holds no entries.
                return null;
            }

            String url = UpdateApk.PREFERENCEHOST_JSON_URL;
            String json = UpdateApk.getJsonFromUrl(mContext, url);
            Gson gson = new Gson();
            // Any exception here, including from parsing, is passed to CrashHandler and null is
            // returned.
            return gson.fromJson(json.trim(), PreferenceHost[].class);
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(PreferenceHost[] result) {
        try {
            ComplexPreferences preferenceHosts = ComplexPreferences.getComplexPreferences(mContext, "PreferenceHost");
            //首次修改result为null
            if (result == null && (preferenceHosts.getAll() == null || preferenceHosts.getAll().isEmpty())) {
                String json = AssetsUtils.loadText(mContext, "styler/HostStyler.json");
                Gson gson = new Gson();
                result = gson.fromJson(json, PreferenceHost[].class);
            } else if (result != null) {
                // Only a downloaded result updates the timestamp and toast; the asset fallback
                // does neither.
                PreferencesUtils.putLong(mContext, UpdateApk.PREFERENCE_LASTMODIFIED, System.currentTimeMillis());
                ToastUtils.show(mContext, "更新成功(" + result.length + ")");
            }

            // 重要数据、批量数据提交
            if (result == null) {
                return;
            }

            // Entries are keyed by URL, so an existing entry with the same URL is overwritten and,
            // among duplicates in the array, the last one wins.
            for (PreferenceHost s : result) {
                preferenceHosts.putObject(s.getUrl(), s);
            }

            //提交
            preferenceHosts.commit();

        } catch (Exception ex) {
            CrashHandler.getInstance().handleException(ex);
        }
    }

}
