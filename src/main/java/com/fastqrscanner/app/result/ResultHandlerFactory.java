/*
 * Turns a scanned Result into a ResultHandler. The scan is rewrapped as a ZXing Result with no
 * result points and parsed into a typed ParsedResult. A Wi-Fi result gets the Wi-Fi handler, and
 * every other type gets the base one.
 */
package com.fastqrscanner.app.result;

import android.app.Activity;

import com.fastqrscanner.core.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

public final class ResultHandlerFactory {

    public static ResultHandler makeResultHandler(Activity activity, Result result) {
        ParsedResult parsed = ResultParser.parseResult(new com.google.zxing.Result(result.getText(),
                result.getRawBytes(), null, result.getBarcodeFormat(), result.getTimestamp()));
        if (parsed.getType() == ParsedResultType.WIFI) {
            return new WifiResultHandler(activity, parsed);
        }
        return new ResultHandler(activity, parsed);
    }
}
