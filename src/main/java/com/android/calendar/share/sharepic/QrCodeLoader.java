/*
 * Produces the QR code bitmap for the share picture on a loader worker thread. It asks the
 * calendar API for a share link built from the ShareInfo's location and description. It then
 * encodes the returned URL as a QR code of the configured pixel size, with the launcher icon as
 * logo. A missing input, an invalid response or a caught API or encoding error yields null, which
 * the presenter turns into an invalid-url toast and a dismiss.
 */
package com.android.calendar.share.sharepic;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.velberia.calendar.R;
import com.velberia.calendar.model.Response;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.ShareResult;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.service.CalendarException;
import com.velberia.calendar.zxing.type.EncodeType;
import com.velberia.calendar.zxing.encode.QrCodeEncoder;

/**
 * 加载二维码loader
 */
public class QrCodeLoader extends AsyncTaskLoader<Bitmap> {
	// loader携带的参数
	private final Bundle arguments;

	@Override
	public Bitmap loadInBackground() {
		return buildQrCode();
	};

	/**
	 * The bundle is expected to hold a ShareInfo under "param_model", the same key EventInfoLoader
	 * reads.
	 */
	public QrCodeLoader(Context context, Bundle args) {
		super(context);
		this.arguments = args;
	}

	/**
	 * 创建二维码
	 */
	public Bitmap buildQrCode(){
		Bitmap codeBitmap = null;
		if(arguments != null){
			ShareInfo shareInfo = arguments.getParcelable("param_model");
			// Both fields must be non-empty; otherwise no network call is made and null is
			// returned.
			if(shareInfo != null && !isEmpty(shareInfo.getDescription()) && !isEmpty(shareInfo.getLocation())){
				try {
					// A blocking network call, which is possible here only because
					// loadInBackground runs off the main thread.
					Result<ShareResult> result = CalendarApiClient.getInstance(getContext())
							.shareCalendar(shareInfo.getLocation(), shareInfo.getDescription(), "event");
					// On an invalid response the method falls through and returns null.
					if(Response.isResponseValid(result)){ // 网络请求是否成功
						String dataString = result.getData().getShareUrl();
						// The intent only carries the encode parameters to QrCodeEncoder; it is
						// never started.
						Intent intent = new Intent("com.velberia.calendar.zxing.ENCODE");
						intent.putExtra("ENCODE_DATA", dataString); // 链接地址
						intent.putExtra("ENCODE_TYPE", EncodeType.TEXT_TYPE.toString()); // 文字类型
						intent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
						int size = getContext().getResources().getDimensionPixelSize(R.dimen.share_pic_qr_code_size);
						QrCodeEncoder qrCodeEncoder = new QrCodeEncoder(getContext(), intent, size, false);
						// 制作二维码; the logo loads with plain options, as the app's default rounded
						// displayer only draws into image views
						codeBitmap = qrCodeEncoder.encode(ImageLoader.getInstance().loadImageSync("drawable://" + R.drawable.ic_launcher,
								new DisplayImageOptions.Builder().build()), 1);
					}
				} catch (CalendarException | WriterException e) {
					e.printStackTrace();
				}
			}
		}
		return codeBitmap;
	}

	private boolean isEmpty(String desc) {
		// Treats null and "" alike; a whitespace-only string counts as non-empty.
		return desc == null || "".equals(desc);
	}
}
