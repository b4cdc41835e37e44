package com.sydanix.mobilehealth.util.net.netroid.multipart;

/**
 * 上传请求的参数（multipart包的MultipartRequest使用）
 * <p>
 * Same parameters and entity as the mime package's class: text values, single files and file arrays,
 * built into a multipart entity by getEntity().
 */
public class MultipartRequestParams extends com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequestParams {
}
