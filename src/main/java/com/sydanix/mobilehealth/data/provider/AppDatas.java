package com.sydanix.mobilehealth.data.provider;

import android.net.Uri;

public class AppDatas {
	public static final String AUTHORITY = "com.sydanix.mobilehealth";

	/**
	 * The table names used here are declared further down, but as compile-time constant strings
	 * they are inlined, so these URIs get the full path rather than null. A table name that
	 * stopped being a constant expression would leave its URI ending in null.
	 */
	public static final Uri CONTENT_AREA_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + AppDatas.AREA);
	public static final Uri CONTENT_MEDICAL_ORG_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + AppDatas.MEDICAL_ORG);
	public static final Uri CONTENT_FOCUS_MEDICAL_ORG_URI = Uri
			.parse("content://" + AUTHORITY + "/" + AppDatas.FOCUS_MEDICAL_ORG);
	public static final Uri CONTENT_CONVERSATION_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + AppDatas.CONVERSATION);
	public static final Uri CONTENT_THREADS_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + AppDatas.THREADS);
	public static final Uri CONTENT_CONTACT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + AppDatas.CONTACT);
	public static final Uri CONTENT_MESSAGE_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + AppDatas.MESSAGE);
	public static final Uri CONTENT_HOME_MODULE_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + AppDatas.HOME_MODULE);

	public static final Uri CONTENT_DEPARTMENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + AppDatas.DEPARTMENT);
	
	public static final Uri CONTENT_FOCUS_DOCTOR_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + AppDatas.FOCUS_DOCTOR);
	
	/**
	 * The path is the literal recent_city, while CITY_RECENT holds city_recent, so this URI and
	 * CONTENT_CITY_RECENT_URI address different paths.
	 */
	public static final Uri CONTENT_RECENT_CITY_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + "recent_city");
	
	public static final Uri CONTENT_CITY_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + AppDatas.CITY);
	
	public static final Uri CONTENT_CITY_RECENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + AppDatas.CITY_RECENT);
	
	/**
	 * The path is the literal ques, while QUESTIONNAIRE holds questionnaire, so the two strings
	 * name different paths.
	 */
	public static final Uri CONTENT_QUES_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + "ques");
	
	/**
	 * Unlike the other URIs, its name has no _URI suffix; its path is relation, taken from
	 * RELATION below.
	 */
	public static final Uri CONTENT_RELATION = Uri.parse("content://"
			+ AUTHORITY + "/" + AppDatas.RELATION);
	
	public static final Uri CONTENT_ORG_CONVERSATION_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + AppDatas.ORG_CONVERSATION);

	/**
	 * 媒体文件存储服务器版本
	 */
	public static final String CONTENT_VERSION = "content_version";

	public static final String CONVERSATION = "conversation";
	
	public static final String ORG_CONVERSATION = "org_conversation";

	public static final String HOME_MODULE = "home_module";

	public static final String THREADS = "threads";

	public static final String CONTACT = "contact";

	public static final String DEPARTMENT = "department";

	public static final String MESSAGE = "message";

	public static final String FOCUS_MEDICAL_ORG = "focus_medical_org";

	public static final String MEDICAL_ORG = "medical_org";

	public static final String AREA = "area";

	public static final String FOCUS_DOCTOR = "focus_doctor";
	
	/**
	 * MIME type strings: the dir one is for a set of rows and the item one for a single row, both
	 * with subtype mms.
	 */
	public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/mms";

	public static final String CONTENT_TYPE_ITEM = "vnd.anroid.cursor.item/mms";

	/**
	 * 城市智搜点击浏览记录
	 */
	public static final String CITY_RECENT = "city_recent";

	/**
	 * 城市
	 */
	public static final String CITY = "city";

	/**
	 * 问卷
	 */
	public static final String QUESTIONNAIRE = "questionnaire";

	/**
	 * 空排序
	 */
	public static final String NULL_SORT_ORDER = "NULL";

	/**
	 * 默认排序
	 */
	public static final String DEFAULT_SORT_ORDER = "_id asc";

	public static final String MEDIA_SR = "media_sr";

	/**
	 * 机构联系人
	 */
	public static final String RELATION = "relation";

	/**
	 * Same column names as ConversationColumn, except that SELF, TYPE and FLAG are absent. Here,
	 * as in each column interface below, ID is _id, the column that DEFAULT_SORT_ORDER (_id asc)
	 * sorts on.
	 */
	public static interface OrgConversationColumn {
		/**
		 * 主键
		 */
		public static final String ID = "_id";

		public static final String ADDRESS = "address";

		public static final String CONTACT = "contact";

		public static final String SNIPPET = "snippet";

		public static final String LAST_DATE = "last_date";

		public static final String CREATED_DATE = "created_date";

		public static final String LAST_TYPE = "last_type";

		public static final String UN_READ = "unread";

		public static final String ERROR = "error";
	}

	/**
	 * Adds self, type and flag to the columns it shares with OrgConversationColumn.
	 */
	public static interface ConversationColumn {
		/**
		 * 主键
		 */
		public static final String ID = "_id";

		public static final String SELF = "self";

		public static final String TYPE = "type";

		public static final String ADDRESS = "address";

		public static final String CONTACT = "contact";

		public static final String SNIPPET = "snippet";

		public static final String LAST_DATE = "last_date";

		public static final String CREATED_DATE = "created_date";

		public static final String LAST_TYPE = "last_type";

		public static final String UN_READ = "unread";
		
		public static final String ERROR = "error";
		
		public static final String FLAG = "flag";

	}

	/**
	 * TOPIC holds the column name topic_id, and TOPIC_LAST_DATE is a column separate from
	 * LAST_DATE.
	 */
	public static interface ThreadsColumn {
		/**
		 * 主键
		 */
		public static final String ID = "_id";

		public static final String SELF = "self";
		/**
		 * 365直接有聊天记录才会有，医生医疗机构会有
		 */
		public static final String RECIPIENT_ID = "recipient_id";

		public static final String ENV = "env";
		
		public static final String ERROR = "error";
		
		/**
		* 365办工流程未处理数
		*/
		public static final String TOPIC_STATUS = "topic_status";
		
		/**
		* 判断流程是否重点，需要处理
		*/
		public static final String CATEGORY = "category";
		
		/**
		* 会诊，咨询，推送，系统消息
		*/
		public static final String TOPIC_TYPE = "topic_type";
		
		/**
		* 治疗方案ID,系统消息，申请单（会诊单），会诊票据
		*/
		public static final String TREAT_ID = "treat_id";
		
		/**
		* 会话id
		*/
		public static final String TOPIC = "topic_id";
		
		public static final String TOPIC_LAST_DATE = "topic_last_date";
		
		public static final String SNIPPET = "snippet";

		public static final String LAST_DATE = "last_date";

		public static final String CREATED_DATE = "created_date";

		public static final String LAST_TYPE = "last_type";

		public static final String UN_READ = "unread";

	}

	/**
	 * Names such as type, contact, address and info recur across these interfaces, so a column
	 * name identifies data only together with the table URI it is used with.
	 */
	public static interface ContactColumn {
		/**
		 * 主键
		 */
		public static final String ID = "_id";
		/**
		* 1:机构，2.联系人（医生），3.群组
		*/
		public static final String TYPE = "type";
		/**
		* 账号id
		*/
		public static final String CONTACT = "contact";
		/**
		* 名称
		*/
		public static final String INFO = "info";

		public static final String ADDRESS = "address";

		public static final String REFRESH_TIME = "refresh_time";

		public static final String ACCEPT_MSG = "accept_msg";
		
		/**
		* 图片地址
		*/
		public static final String ICON_URL = "icon_url";

	}

	public static interface MessageColumn {
		/**
		 * 主键
		 */
		public static final String ID = "_id";

		public static final String THREAD_ID = "thread_id";
		/**
		 * 发送还是接收的消息
		 */
		public static final String SELF = "self";
		/**
		* 消息类型 1:文本2.音频3.图片4.位置5.联系人
		*/
		public static final String TYPE = "type";
		/**
		 * 接收或发送的取决看seen字段，1表示接收，2.表示发送
		 */
		public static final String ADDRESS = "address";
		/**
		* 接收0未处理，1处理
		*/
		public static final String SEEN = "seen";
		/**
		* 消息内容
		*/
		public static final String BODY = "body";
		/**
		 * 秒为单位
		 */
		public static final String CREATED_TIME = "created_time";
		/**
		* 0正在发送.1.成功，2失败
		*/
		public static final String MSG_STATUS = "msg_status";
		
		public static final String MEDIA_FILE_PATH = "media_file_path";
		
		public static final String MEDIA_URL = "media_url";

	}

	/**
	 * MODULE_ID is a column separate from the _id key. PARENT_ID holds parent_id, the same string
	 * DepartmentColumn.PARENT_ID and AreaColumn.PARENT_AREA_ID use.
	 */
	public static interface HomeModuleColumn {

		/**
		 * 主键
		 */
		public static final String ID = "_id";
		/**
		 * 模块ID
		 */
		public static final String MODULE_ID = "module_id";

		/**
		 * 帐号
		 */
		public static final String ORG_ACCOUNT = "org_account";
		/**
		 * 类名
		 */
		public static final String ACTION_CLASS = "action_class";

		/**
		 * 模块名
		 */
		public static final String NAME = "name";

		/**
		 * 图片
		 */
		public static final String ICON_URL = "icon_url";

		/**
		 * 功能
		 */
		public static final String ACTION_TYPE = "action_type";

		/**
		 * 链接
		 */
		public static final String ACTION_URL = "action_url";
		
		/**
		 * 父id
		 */
		public static final String PARENT_ID = "parent_id";

		/**
		 * 排序
		 */
		public static final String SORT = "sort";

	}

	/**
	 * _id, code, name and department_id are four separate columns, so a department row can be
	 * matched by its key, its code or its department_id.
	 */
	public static interface DepartmentColumn {
		/**
		 * 主键
		 */
		public static final String ID = "_id";
		/**
		 * 科室代码
		 */
		public static final String CODE = "code";
		/**
		 * 科室名称
		 */
		public static final String NAME = "name";
		/**
		 * 科室id
		 */
		public static final String DEPARTMENT_ID = "department_id";
		/**
		 * 科室简介
		 */
		public static final String INFO = "info";
		/**
		 * 所属机构账号
		 */
		public static final String ORG_ACCOUNT = "org_account";
		/**
		 * 父id
		 */
		public static final String PARENT_ID = "parent_id";
		/**
		 * 地址
		 */
		public static final String ADDRESS = "address";

		/**
		 * 电话
		 */
		public static final String PHONE = "phone";
	}
	
	/**
	 * DEPT_NAME holds the column name department, so its Java name and stored column name differ.
	 */
	public static interface FocusDoctorColumn {
		/**
		 * 主键
		 */
		public static final String ID = "_id";
		/**
		 * 医生id
		 */
		public static final String DOCTOR_ID = "doctor_id";
		/**
		 * 医生名称
		 */
		public static final String NAME = "name";
		/**
		 * 关注时间
		 */
		public static final String FOCUS_TIME = "focus_time";

		/**
		 * 创建时间
		 */
		public static final String CREATE_TIME = "create_time";
		
		/***
		 * 科室
		 */
		public static final String DEPT_NAME = "department";
		
		/**
		 * 机构帐号
		 */
		public static final String ORG_ACCOUNT = "org_account";
		
		/**
		 * 医生ICON地址
		 */
		public static final String ICON_URL = "icon_url";
		
		/**
		 * 专家
		 */
		public static final String EXPERT = "expert";
		
		/**
		 * 职称
		 */
		public static final String POSITIONAL_TITLE = "positional_title";
		
		/**
		 * 工作日
		 */
		public static final String WORK_TIME = "work_time";
		
		/**
		 * 简介
		 */
		public static final String INFO = "info";
		
		public static final String IM = "im";
		public static final String DUTY = "duty";
		public static final String CODE = "code";
	}

	/**
	 * Compared with FocusMedicalOrgColumn, it adds COVERS, AREA_ID, ACCOUNT, AUTHED and ICON and
	 * lacks ORG_CODE, SELF and DEFAULT_ORG. icon and icon_url are two separate columns.
	 */
	public static interface MedicalOrgColumn {

		public static final String ID = "_id";
		/**
		 * 名称
		 */
		public static final String NAME = "name";
		// 分为顺序显示
		public static final String LEVEL = "level";
		// 封面
		public static final String COVERS = "covers";
		// 创建时间
		public static final String CREATE_TIME = "create_time";
		// 电话
		public static final String PHONE = "phone";
		// 介绍
		public static final String INFO = "info";
		// 机构性质
		public static final String COM_NATURE = "com_nature";
		// 机构类别
		public static final String MAJOR_NATURE = "major_nature";
		// 等级
		public static final String GRADE = "grade";
		// 地区
		public static final String AREA_ID = "area_id";
		// 账号id
		public static final String ACCOUNT = "account";
		// 经度
		public static final String LON = "lon";
		// 纬度
		public static final String LAN = "lan";
		// 是否是认证
		public static final String AUTHED = "authed";

		public static final String ICON = "icon";
		/**
		 * 图片地址
		 */
		public static final String ICON_URL = "icon_url";
	}

	public static interface FocusMedicalOrgColumn {

		public static final String ID = "_id";
		/**
		 * 名称
		 */
		public static final String NAME = "name";
		// 分为顺序显示
		public static final String LEVEL = "level";
		// 机构代码
		public static final String ORG_CODE = "org_code";
		// 创建时间
		public static final String CREATE_TIME = "create_time";
		// 电话
		public static final String PHONE = "phone";
		// 介绍
		public static final String INFO = "info";
		// 机构性质
		public static final String COM_NATURE = "com_nature";
		// 机构类别
		public static final String MAJOR_NATURE = "major_nature";
		// 等级
		public static final String GRADE = "grade";
		// 经度
		public static final String LON = "lon";
		// 纬度
		public static final String LAN = "lan";

		public static final String SELF = "self";

		public static final String DEFAULT_ORG = "default_org";

		/**
		 * 图片地址
		 */
		public static final String ICON_URL = "icon_url";
	}

	/**
	 * PARENT_AREA_ID holds the column name parent_id, and AREA_ID names a column separate from the
	 * _id key.
	 */
	public static interface AreaColumn {

		// 主键
		public static final String ID = "_id";
		// 地区名称
		public static final String NAME = "name";

		public static final String GRADE = "grade";

		// 父地区id
		public static final String PARENT_AREA_ID = "parent_id";

		public static final String AREA_ID = "area_id";

	}

	public static interface CityRecentColumn {

		public static final String ID = "_id";

		public static final String NAME = "name";

		public static final String CODE = "code";

		public static final String CREATE_TIME = "create_time";

	}

	/**
	 * Shares the column names _id, name and code with CityRecentColumn and adds grade, p_code and
	 * bd_code; CityRecentColumn adds create_time instead.
	 */
	public static interface CityColumn {

		public static final String BD_CODE = "bd_code";

		public static final String GRADE = "grade";

		public static final String CODE = "code";

		public static final String NAME = "name";

		public static final String ID = "_id";

		public static final String P_CODE = "p_code";

	}

	public static interface QuesColumn {

		public static final String KEY = "key";

		public static final String SHEET = "sheet";

		public static final String TITLE = "title";

		public static final String ID = "_id";

		public static final String TIME = "time";

	}

	/**
	 * 机构联系人数据列
	 */
	public static interface RelationColumn {

		/**
		 * CODE holds code, the same column string that CityColumn and DepartmentColumn use for
		 * their own tables.
		 */
		public static final String ID = "_id";

		/**
		 * 名称
		 */
		public static final String NAME = "name";
		/**
		 * 性别
		 */
		public static final String SEX = "sex";

		/**
		 * 帐号
		 */
		public static final String CODE = "code";
	}
}
