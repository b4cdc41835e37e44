/*
 * Gathers every server address the app uses as constants derived from two roots: SERVER_HOST with
 * SERVER_PORT for HTTP, and SERVER_HOST with its own port and a domain name for XMPP. NetWork
 * first builds BASE_URL, then each endpoint constant appends one path segment to it, so moving the
 * back end means editing only the roots. All of these are constant expressions, which Java copies
 * into every class that reads them; after changing a root, rebuild the callers as well or they
 * keep the old text. Nothing here is computed at run time, and nothing here can be instantiated.
 */
package com.sydanix.mobilehealth;

/**
 * Server addresses of the app. Every address is built from {@link #SERVER_HOST}, the one
 * setting that says where the platform back end and the XMPP server run (this machine; see
 * stubs/run and README.md for the stand-ins that answer there).
 */
public final class AppConfig {

	/** Host of the platform back end and the XMPP server. */
	public static final String SERVER_HOST = "127.0.0.1";
	/** Port of the platform back end (HTTP). */
	public static final int SERVER_PORT = 18080;

	/**
	 * Private so the class stays a holder of constants only; nothing creates an instance of it.
	 */
	private AppConfig() {
	}

	/** HTTP interfaces of the platform back end. */
	public static final class NetWork {
		/** Root of every interface: http://host:port/mh/ */
		public static final String BASE_URL = "http://" + SERVER_HOST + ":" + SERVER_PORT + "/mh/";

		/**
		 * Each endpoint is BASE_URL followed by a lowercase segment with no leading slash, because
		 * BASE_URL already ends in one; for example URI_ADD_BASIC_INFO becomes the base followed
		 * directly by add_basic_info, whereas a leading slash would put two slashes in the path.
		 * Segments mostly repeat the constant name without its prefix, but not always: the QR code
		 * entry's segment is just qrcode.
		 */
		public static final String URI_ADD_BASIC_INFO = BASE_URL + "add_basic_info";
		public static final String URI_ADD_EXAMINE_REPORT = BASE_URL + "add_examine_report";
		public static final String URI_ADD_NCDS = BASE_URL + "add_ncds";
		public static final String URI_ADD_REPORT_TO_LIST = BASE_URL + "add_report_to_list";
		public static final String URI_ALL_PRICE_BY_ORG = BASE_URL + "all_price_by_org";
		public static final String URI_ARTICLE_CATEGORY = BASE_URL + "article_category";
		public static final String URI_ARTICLE_LIST = BASE_URL + "article_list";
		/**
		 * The segment text must match the server's route character for character, spelling
		 * included. Renaming the constant is harmless to requests, but editing the string changes
		 * the address the request reaches; the same holds for every entry below.
		 */
		public static final String URI_ASK_AASAY_REPORT_FROM_HOSPITAL = BASE_URL + "ask_aasay_report_from_hospital";
		public static final String URI_ASK_REPORT_FROM_HOSPITAL = BASE_URL + "ask_report_from_hospital";
		public static final String URI_BIND_BANK_CARD = BASE_URL + "bind_bank_card";
		public static final String URI_BIND_HOSPITAL_CARD_ACCOUNT_QUERY = BASE_URL + "bind_hospital_card_account_query";
		public static final String URI_BLOOD_GLUCOSE_CURVE = BASE_URL + "blood_glucose_curve";
		public static final String URI_BLOOD_PRESSURE_CURVE = BASE_URL + "blood_pressure_curve";
		public static final String URI_BUILDING_FLOOR_INFO_SERVICE = BASE_URL + "building_floor_info_service";
		public static final String URI_BUILDING_MEDICAL_MAP_SERVICE = BASE_URL + "building_medical_map_service";
		public static final String URI_CANCEL_FREE_UNCONSULT = BASE_URL + "cancel_free_unconsult";
		public static final String URI_CANCEL_MY_UNPAY_CONSULT_ORDER = BASE_URL + "cancel_my_unpay_consult_order";
		public static final String URI_CANCEL_UNCONSULT = BASE_URL + "cancel_unconsult";
		public static final String URI_CHAT_CLOSE_CONSULT = BASE_URL + "chat_close_consult";
		public static final String URI_CHAT_MEDIA_TRANSFER = BASE_URL + "chat_media_transfer";
		public static final String URI_CHAT_NEAR_ORG = BASE_URL + "chat_near_org";
		public static final String URI_CONSULT_PRICE = BASE_URL + "consult_price";
		public static final String URI_DELETE_EXAMINE_REPORT = BASE_URL + "delete_examine_report";
		public static final String URI_DELETE_HOSPITAL_CARD_ACCOUNT_DETAIL = BASE_URL + "delete_hospital_card_account_detail";
		public static final String URI_DELETE_MEDICAL_RECORD = BASE_URL + "delete_medical_record";
		public static final String URI_DELETE_RELATIVE_ACCOUNT = BASE_URL + "delete_relative_account";
		public static final String URI_DEPARTMENT_LIST = BASE_URL + "department_list";
		public static final String URI_DEPT_INFO = BASE_URL + "dept_info";
		public static final String URI_DOCTOR_ALL_RECOMMEND = BASE_URL + "doctor_all_recommend";
		public static final String URI_DOCTOR_CONSULT_LIST = BASE_URL + "doctor_consult_list";
		public static final String URI_DOCTOR_DUTY = BASE_URL + "doctor_duty";
		public static final String URI_DOCTOR_FOCUS = BASE_URL + "doctor_focus";
		public static final String URI_DOCTOR_HOME_DATA = BASE_URL + "doctor_home_data";
		public static final String URI_DOCTOR_IN_DEPT = BASE_URL + "doctor_in_dept";
		public static final String URI_DOCTOR_LIST = BASE_URL + "doctor_list";
		public static final String URI_DOCTOR_LOCAL_RECOMMEND = BASE_URL + "doctor_local_recommend";
		public static final String URI_DOCTOR_SERVICE = BASE_URL + "doctor_service";
		public static final String URI_DOCTOR_SERVICE_SIGN = BASE_URL + "doctor_service_sign";
		public static final String URI_DOCTOR_UNFOCUS = BASE_URL + "doctor_unfocus";
		public static final String URI_FETCH_CONSULT_UNPAY_ORDER_INFO = BASE_URL + "fetch_consult_unpay_order_info";
		public static final String URI_FETCH_LAST_PATIENT_APP_INFO = BASE_URL + "fetch_last_patient_app_info";
		public static final String URI_FETCH_PLATFORM_DETP = BASE_URL + "fetch_platform_detp";
		public static final String URI_FIND_PAY_PWD_SMS_VALIDATE_CODE_CONFIRM = BASE_URL + "find_pay_pwd_sms_validate_code_confirm";
		public static final String URI_FIND_PAY_PWD_SMS_VALIDATE_CODE_SEND = BASE_URL + "find_pay_pwd_sms_validate_code_send";
		public static final String URI_FOCUS_DOCTOR = BASE_URL + "focus_doctor";
		public static final String URI_FOLLOW_APPLY = BASE_URL + "follow_apply";
		public static final String URI_FOLLOW_APPLY_FAIL = BASE_URL + "follow_apply_fail";
		public static final String URI_FOLLOW_APPLY_SUCCESE = BASE_URL + "follow_apply_succese";
		public static final String URI_GET_APPOINTMENT_CANCEL = BASE_URL + "get_appointment_cancel";
		public static final String URI_GET_APPOINTMENT_DEPARTMENT = BASE_URL + "get_appointment_department";
		public static final String URI_GET_APPOINTMENT_DOCTOR = BASE_URL + "get_appointment_doctor";
		public static final String URI_GET_APPOINTMENT_LOCKORDER = BASE_URL + "get_appointment_lockorder";
		public static final String URI_GET_APPOINTMENT_NUMBERS = BASE_URL + "get_appointment_numbers";
		public static final String URI_GET_CHECK_ASSAY_REPORT_DETAIL_FROM_LOCAL = BASE_URL + "get_check_assay_report_detail_from_local";
		public static final String URI_GET_CHECK_REPORT_DETAIL_FROM_LOCAL = BASE_URL + "get_check_report_detail_from_local";
		public static final String URI_GET_CONTACT_BASIC_INFO = BASE_URL + "get_contact_basic_info";
		public static final String URI_GET_CONTACT_DETAIL_INFO = BASE_URL + "get_contact_detail_info";
		public static final String URI_GET_HEALTH_CHECK_AUTH = BASE_URL + "get_health_check_auth";
		public static final String URI_GET_HEALTH_PATIENT_INFO = BASE_URL + "get_health_patient_info";
		public static final String URI_GET_HEALTH_REPORT_FROM_HIS = BASE_URL + "get_health_report_from_his";
		public static final String URI_GET_HELP_CENTER_INFO = BASE_URL + "get_help_center_info";
		public static final String URI_GET_LOCAL_REPORT_LIST = BASE_URL + "get_local_report_list";
		public static final String URI_GET_MEDICAL_RECORD_DETAIL = BASE_URL + "get_medical_record_detail";
		public static final String URI_GET_MY_APPOINTMENT_NUMBER = BASE_URL + "get_my_appointment_number";
		public static final String URI_GET_MY_DOCTOR_EVALUATE_INFO = BASE_URL + "get_my_doctor_evaluate_info";
		public static final String URI_GET_MY_SIGN_EVALUATE_INFO = BASE_URL + "get_my_sign_evaluate_info";
		public static final String URI_GET_RELATIVE_ACCOUNT = BASE_URL + "get_relative_account";
		public static final String URI_GET_RELATIVE_ACCOUNT_WITH_SELF = BASE_URL + "get_relative_account_with_self";
		/**
		 * Apart from the two entries ending in "?id=", every path here ends at its segment with no
		 * query part. A parameter placed in the address of any other entry therefore needs its own
		 * leading '?'.
		 */
		public static final String URI_GET_REPORT_DETAIL_FROM_CUS = BASE_URL + "get_report_detail_from_cus";
		/** Web page of a visit guide: append the guide's opId. */
		public static final String URI_GUIDE_WEBSITE = BASE_URL + "guide_website?id=";
		public static final String URI_HEALTH_ADD_VACCINE = BASE_URL + "health_add_vaccine";
		public static final String URI_HEALTH_DELETE_VACCINE = BASE_URL + "health_delete_vaccine";
		public static final String URI_HEALTH_EXAMINE_REPORT_LIST = BASE_URL + "health_examine_report_list";
		public static final String URI_HEALTH_GET_ASSAY_ITEM_CURVE = BASE_URL + "health_get_assay_item_curve";
		public static final String URI_HEALTH_GET_VACCINE_DETAIL = BASE_URL + "health_get_vaccine_detail";
		public static final String URI_HEALTH_MEDICAL_RECORD_LIST = BASE_URL + "health_medical_record_list";
		public static final String URI_HEALTH_UPDATE_VACCINE = BASE_URL + "health_update_vaccine";
		public static final String URI_HEALTH_VACCINE_REPORT_LIST = BASE_URL + "health_vaccine_report_list";
		public static final String URI_HOME_DOCTOR_OR_TEAM_DETAIL = BASE_URL + "home_doctor_or_team_detail";
		public static final String URI_HOSPITAL_CURE_GUIDE = BASE_URL + "hospital_cure_guide";
		public static final String URI_HOSPITAL_FOCUS = BASE_URL + "hospital_focus";
		public static final String URI_HOSPITAL_PUBLISH = BASE_URL + "hospital_publish";
		public static final String URI_HOSPITAL_PUBLISH_ALL = BASE_URL + "hospital_publish_all";
		public static final String URI_HOSPITAL_UNFOCUS = BASE_URL + "hospital_unfocus";
		public static final String URI_LIST_HEALTH_ASSAY_CATEGORY = BASE_URL + "list_health_assay_category";
		public static final String URI_LIST_HEALTH_ASSAY_ITEM = BASE_URL + "list_health_assay_item";
		public static final String URI_LIST_NCDS = BASE_URL + "list_ncds";
		public static final String URI_LOAD_MAIN_PAGE_IMAGE = BASE_URL + "load_main_page_image";
		public static final String URI_MY_CONSULTING_LIST = BASE_URL + "my_consulting_list";
		public static final String URI_MY_CONSULT_DETAIL = BASE_URL + "my_consult_detail";
		public static final String URI_MY_FOCUS_DOCTOR = BASE_URL + "my_focus_doctor";
		public static final String URI_MY_FOCUS_HOSPITAL = BASE_URL + "my_focus_hospital";
		public static final String URI_MY_JOIN_SERVICE_TEAM = BASE_URL + "my_join_service_team";
		public static final String URI_MY_REFUND_LIST = BASE_URL + "my_refund_list";
		public static final String URI_MY_SIGN_DOCTOR_LIST = BASE_URL + "my_sign_doctor_list";
		public static final String URI_MY_SIGN_ORDER_LIST = BASE_URL + "my_sign_order_list";
		public static final String URI_MY_SIGN_SERVICE_DETAIL = BASE_URL + "my_sign_service_detail";
		public static final String URI_MY_UNCONSULT_LIST = BASE_URL + "my_unconsult_list";
		public static final String URI_MY_UNEVALUATE_CHANGE_STATE_DONE = BASE_URL + "my_unevaluate_change_state_done";
		public static final String URI_MY_UNPAY_LIST = BASE_URL + "my_unpay_list";
		public static final String URI_NCDS_BLOOD_GLUCOSE_LIST = BASE_URL + "ncds_blood_glucose_list";
		public static final String URI_NCDS_BLOOD_PRESSURE_LIST = BASE_URL + "ncds_blood_pressure_list";
		public static final String URI_NCDS_MEDICATION_LIST = BASE_URL + "ncds_medication_list";
		/** Web page of a hospital announcement: append the news' opId. */
		public static final String URI_NEWS_WEBSITE = BASE_URL + "news_website?id=";
		public static final String URI_ORG_BUILDING = BASE_URL + "org_building";
		public static final String URI_ORG_GET_BY_CODE = BASE_URL + "org_get_by_code";
		public static final String URI_ORG_INFO = BASE_URL + "org_info";
		public static final String URI_ORG_USER_AUTH = BASE_URL + "org_user_auth";
		public static final String URI_PLATDEPARTMENT_SERVICE = BASE_URL + "platdepartment_service";
		/** Address the platform's own QR codes carry (an "r" parameter names an IM account). */
		public static final String URI_PRE_QRCODE_ADDRESS = BASE_URL + "qrcode";
		public static final String URI_PRICE_PARENTS_BY_ORG = BASE_URL + "price_parents_by_org";
		public static final String URI_READ_HOSPITAL_CARD_ACCOUNT_DETAIL = BASE_URL + "read_hospital_card_account_detail";
		public static final String URI_READ_HOSPITAL_CARD_ACCOUNT_PAYMENT_LIST = BASE_URL + "read_hospital_card_account_payment_list";
		public static final String URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY = BASE_URL + "read_hospital_card_account_query";
		public static final String URI_READ_HOSPITAL_PAYMENT_DETAIL_MSG = BASE_URL + "read_hospital_payment_detail_msg";
		public static final String URI_REGISTER_USER = BASE_URL + "register_user";
		public static final String URI_REGISTER_VALIDATE_CODE = BASE_URL + "register_validate_code";
		public static final String URI_RETRIEVE_PASSWORD_STEP_ONE = BASE_URL + "retrieve_password_step_one";
		public static final String URI_RETRIEVE_PASSWORD_STEP_THREE = BASE_URL + "retrieve_password_step_three";
		public static final String URI_RETRIEVE_PASSWORD_STEP_TWO_SEND_MESSAGE = BASE_URL + "retrieve_password_step_two_send_message";
		public static final String URI_RETRIEVE_PASSWORD_STEP_TWO_VALIDATE_MESSAGE = BASE_URL + "retrieve_password_step_two_validate_message";
		public static final String URI_SAVE_CONSULT_EVALUATE = BASE_URL + "save_consult_evaluate";
		public static final String URI_SAVE_DOCTOR_EVALUATE = BASE_URL + "save_doctor_evaluate";
		public static final String URI_SAVE_SIGN_EVALUATE = BASE_URL + "save_sign_evaluate";
		public static final String URI_SAVE_VISIT_EVALUATE = BASE_URL + "save_visit_evaluate";
		public static final String URI_SET_HOSPITAL_DEFAULT_CARD = BASE_URL + "set_hospital_default_card";
		public static final String URI_SET_PAY_PWD = BASE_URL + "set_pay_pwd";
		public static final String URI_SET_PAY_PWD_ALTER = BASE_URL + "set_pay_pwd_alter";
		public static final String URI_SET_PAY_PWD_CHECK = BASE_URL + "set_pay_pwd_check";
		public static final String URI_SIGNABLE_DOCTOR_TEAM_LIST = BASE_URL + "signable_doctor_team_list";
		public static final String URI_SIGNABLE_DOCTOR_TEAM_LIST_WITH_DOCTOR = BASE_URL + "signable_doctor_team_list_with_doctor";
		public static final String URI_SIGNABLE_DOCTOR_TEAM_LIST_WITH_HOSPITAL = BASE_URL + "signable_doctor_team_list_with_hospital";
		public static final String URI_UPDATE_EXAMINE_REPORT = BASE_URL + "update_examine_report";
		public static final String URI_UPDATE_UPLOAD_EXAMINE_REPORT = BASE_URL + "update_upload_examine_report";
		public static final String URI_UPDATE_UPLOAD_MEDICAL_RECORD = BASE_URL + "update_upload_medical_record";
		public static final String URI_UPLOAD_EXAMINE_REPORT = BASE_URL + "upload_examine_report";
		public static final String URI_UPLOAD_MEDICAL_RECORD = BASE_URL + "upload_medical_record";
		public static final String URI_USER_ADD_RELATIVE = BASE_URL + "user_add_relative";
		public static final String URI_USER_EDIT_RELATIVE = BASE_URL + "user_edit_relative";
		public static final String URI_USER_LOGIN = BASE_URL + "user_login";
		public static final String URI_WALLET = BASE_URL + "wallet";
		public static final String URI_WALLET_AMOUNT = BASE_URL + "wallet_amount";
		public static final String URI_WALLET_BINDED_BANK_CARD = BASE_URL + "wallet_binded_bank_card";
		/**
		 * The two URL_-prefixed names are built from BASE_URL exactly like the rest. They sort
		 * after every URI_ name, which is why they close this alphabetical list.
		 */
		public static final String URL_MEDICAL_ORG_LIST = BASE_URL + "medical_org_list";
		public static final String URL_TRADE_RECORD = BASE_URL + "trade_record";

		/**
		 * Private, like the outer constructor; NetWork serves only as a namespace for the endpoint
		 * strings.
		 */
		private NetWork() {
		}
	}

	/** XMPP (instant messaging) server. */
	public static final class XMPPConfig {
		/**
		 * Reuses SERVER_HOST, so the HTTP back end and the XMPP server always move together;
		 * pointing them at different machines would need a separate value here.
		 */
		public static final String HOST = SERVER_HOST;
		/**
		 * Independent of SERVER_PORT: both services sit on the same host, so they listen on
		 * distinct ports, and changing one does not move the other. HOST and PORT say where the
		 * client connects, while SERVER_NAME is the domain written after '@' in account addresses,
		 * so that domain need not resolve to HOST.
		 */
		public static final int PORT = 15222;
		/** XMPP domain (service name) of every account. */
		public static final String SERVER_NAME = "mobilehealth.local";

		private XMPPConfig() {
		}
	}
}
