/*
 * Holds string constants that name session, request, app-map and page-map attributes, request
 * parameters, cookies, preferences and screen types. Most keys carry the "__jfc_" prefix, which
 * keeps them apart from plain parameter names such as "action" or "forward". Some pairs share one
 * value: AppNameAppmapName and AppNameSessionName are both "__jfc_app_name", and StatusAppmapName
 * and StatusRequestName are both "__jfc_status", so both names of a pair address a single entry in
 * any one map. AggregateResultsName ends in "_" and serves as a prefix, and the two controlJump
 * keys are innerControlFlagName followed by ".jump_show" or ".jump_update".
 */
package jp.dravovio.jfc;

/**
 * <DL>
 *   <DT>ActionParameter用定数設定
 *   </DT>
 * </DL>
 */
public interface IActionParameter {

	/**
	 * セッションに関する情報を格納するラッパーオブジェクト.
	 */
	public static final String SessionInfoWrapperAttrName = "__jfc_sessionInfoWrapper";

	/** 
	 * SessionModelオブジェクト名 
	 */
	public static final String UserAttrName = "__jfc_user";

	/* ------------------ VIEW ---------------------------------- */
	// session
	/** スマートフォン用画面を使用しない (PC画面表示) 指定 */
	public static final String PC_VIEW = "__jfc_pc_view";

	/**
	 * JSPへ埋め込まれる、CSSファイル名指定.
	 */
	public static final String CssfilenameRequestName = "__jfc_cssfilename";

	/**
	 * JSPへ埋め込まれる、ロケール付きCSSファイル名指定.
	 */
	public static final String CssfilenameRequestNameWithLocale = "__jfc_cssfilename_with_locale";


	/**
	 * JSPへ埋め込まれる、業務CSSファイル名リスト.
	 */
	public static final String CssfilenameListRequestName = "__jfc_cssfilenamelist";
	
	/** 
	 * JSPへ埋め込まれる、フォントサイズファイル名指定. 
	 */
	public static final String FontsizefilenameRequestName = "__jfc_fontsizefilename";
	/** 
	 * JSPへ埋め込まれる、フォントサイズファイル名リスト. 
	 */
	public static final String FontsizefilenameListRequestName = "__jfc_fontsizelist";

	/** 
	 * CacheManager変数名 
	 */
	public static final String CacheManagerSessionName = "__jfc_cacheman";

	/**
	 * レイアウトタイプ
	 */
	public static final String LayoutTypeSessionName = "__jfc_layoutType";

	/**
	 * Menu iconのモード
	 */
	public static final String MenuIconModeSessionName = "__jfc_globallink_menuicon";

	/**
	 * Help iconのモード
	 */
	public static final String HelpIconModeSessionName = "__jfc_globallink_helpicon";

	/**
	 * Logoff iconのモード
	 */
	public static final String LogoffIconModeSessionName = "__jfc_globallink_logofficon";

	/**
	 * サイドバーの表示モード
	 */
	public static final String SidebarModeSessionName = "__jfc_sidebar_mode";

	/** サイドバーの幅
	 */
	public static final String SidebarWidthSessionName = "__jfc_sidebararea_width";

	/**
	 * サブメニューの表示モード
	 */
	public static final String SubmenuModeSessionName = "__jfc_submenu_mode";

	/** 
	 * サブメニューの表示エリア 
	 */
	public static final String SubmenuDisplayAreaSessionName = "__jfc_submenu_displayArea";

	/** 
	 * パンくずの表示モード 
	 */
	public static final String PankuzuModeSessionName = "__jfc_pankuzu_mode";

	/** 
	 * ボトムエリアの表示モード 
	 */
	public static final String BottomAreaModeSessionName = "__jfc_bottomarea_mode";

	/** 
	 * ログインのパスワードリマインダーの有無 
	 */
	public static final String PasswordReminderSessionName = "__jfc_passwordReminder";

	/** 
	 * パスワードリマインダーの電子メールアドレス
	 */
	public static final String PasswordReminderEMailAddressSessionName = "__jfc_passwordReminderEMailAddress";

	/**
	 * カレンダーの先頭の曜日
	 */
	public static final String CalendarFirstDayOfWeekSessionName = "__jfc_calendarFirstDayOfWeek";

	/**
	 * リクエストURL情報
	 */
	public static final String ReferrerUrlInfoSessionName = "__jfc_referrer_requesturl";


	
	/** 
	 * 使うロケール名 
	 */
	public static final String LocaleName = "__jfc_locale";
	/**
	 * ブラウザから受け取ったロケール名
	 */
	public static final String LocaleName4Browser = "__jfc_browserLocale";


	// パラメータ変数

	/** 
	 * パンくず情報をリクエストに埋め込むためのキー名 
	 */
	public static final String PankuzuAttrName = "__jfc_pankuzu";

	/** 
	 * ウィジット：モバイル・タイプ 
	 */
	public static final String WadgetTypeSessionName = "__jfc_wagdet_type";
	/** 
	 * ウィジット：モバイル・タイプ (リクエスト) 
	 */
	public static final String WadgetTypeRequestName = "wadget_type";
	/** 
	 * プリファレンス：モバイル・タイプ 
	 */
	public static final String WadgetTypePreferenceKeyName = "wadgetType";

	/** 
	 * 集約結果を表すキー名. 
	 * 集約データごとに、nameにキーを付加する.
	 */
	public static final String AggregateResultsName = "__jfc_aggregate_results_";

	/** 
	 * JfcerrorsオブジェクトをRequestにセット時の変数名 
	 */
	public static final String JfcerrorsRequestName = "__jfc_jfcerrors";

	/** 
	 * メニューバー関連変数名 
	 */
	public static final String MenubarRequestName = "__jfc_menubar";

	/** 
	 * 全てのページを印刷する指定変数 
	 */
	public static final String PrintAllPage = "__jfc_printAllPage";

	/** ログイン状態でない時にリクエスト自体を拒否するための設定. */
	public static final String isDeniedNullForwardRequestName = "isDeniedNullForward";

	/** リクエストパラメータ：アクション指定 */
	public static final String ActionRequestName = "action";

	/** ロック解除を指定するパラメータ */
	public static final String isReleaseLockRequestName = "isReleaseLock";

	/** 
	 * リクエストURI. 
	 */
	public static final String RequestURIRequestName = "__jfc_request_uri";

	
	/** 
	 * コンテナソート順指定 
	 */
	public static final String ContainerSortOrderRequestName = "__jfc_container_sortorder";

	/**
	 * ブラウザ判定結果の保存先
	 */
	public static final String BrowserTypeRequestName = "__jfc_browser_type";

	/**
	 * ブラウザ種別ごとのCSS内容の保存先
	 */
	public static final String CssContentByBrowserTypeRequestName = "__jfc_csscontent";

	/** 
	 * カレンダー表示：六曜 
	 */
	public static final String RokuyoCalendarAttrName = "__jfc_calendarview_rokuyo";
	
	/**
	 * カレンダー表示：リンクを表示 
	 */
	public static final String ShowLinkCalendarAttrName = "__jfc_calendarview_showlink";

	/**
	 * メンテナンスモード時のアクセスチェック用変数 
	 */
	public static final String UnderMaintenanceModeAttrName = "__jfc_maintenanceMode";
	
	/** no cache */
	public static final String IsOutputNocacheAttrName = "__jfc_isOutputNocache";
	
	/** PKの表示制御 */
	public static final String isDisplayPrimaryKeyAttrName = "__jfc_display_primary_key";
	
	/** スクリプトファイルリソースローダ */
	public static final String ScriptFileResourceLoaderRequestName = "__jfc_script_fileresloader";

	/** スクリプトコンソール出力フラグ */
	public static final String isOutputScriptReturnStatusToConsole = "__jfc_script_outputstatus_to_console";

	/**
	 * モデルIDを保持する
	 */
	public static final String TargetModelId = "__jfc_modelId";

	/**
	 * モデルIDごとのCSSファイル名を保持するキー
	 */
	public static final String TargetModelCssfilename = "__jfc_cssfilenameByModelId";

	/**
	 * ファイルアップロード時に、アップロードされたファイル名を保持する
	 */
	public static final String UploadUpdateFilename = "__jfc_uploadupdate_filename";

	/**
	 * ファイルアップロード時に、アップロードされたファイルのパスを保持する.
	 */
	public static final String UploadUpdateFilepath = "__jfc_uploadupdate_filepath";

	/** 単純更新フラグ */
	public static final String isSimpleUpdateRequestName = "__jfc_is_simple_update";

	/** 新規ログオンフラグ */
	public static final String NewLogonRequestName = "__jfc_newlogon";

	/** 非共有ロックオブジェクトのリリースキー復元 */
	public static final String ReleaseAppmapKeyRequestName = "__jfc_lockobject_appMapKey";

	/* ------------------ VIEW End    ---------------------------------- */

	// リクエストパラメータ
	/** ヘッダ操作指定引数名規約 ：　action_*** */
	public static final String ActionHeaderParamName = "action_";

	/** フォワード指定引数名 */
	public static final String ForwardParamName = "forward";

	/** サイドバー変更指定引数コマンド名 */
	public static final String CMD_ChangeSidebar = "ChangeSidebar";

	/** フォントサイズ変更指定引数コマンド名 */
	public static final String CMD_ChangeFontSize = "JFCChangeFontSize";

	/** コントロール : 一度だけ表示 */
	public static final String FIRST_RESULT = "firstresultjshparam";

	/** ソース多重セッションエイリアス指定変数名 */
	public static final String SRC_SESSION_ALIAS_PARAM_NAME = "_ss";

	/**
	 * パンくずコントロール指定名
	 */
	public static final String PankuzuControlName = "JFCPankuzuControl";
	/**
	 * ロック解除指定パラメータ名
	 */
	public static final String ReleaseLockParamName = "JFCReleaseLock";
	/**
	 * ロックリリースの対象の指定
	 */
	public static final String ReleaseAppmapKeynameParamName = "jfcrelease";

	/** ブラウザのクッキーにインターネット経由であることを示す文字 */
	public static final String CookieInternetAccount = "__jfc_cookie_internet_account";
	/** ブラウザのクッキーにタブ選択状況を示す */
	public static final String CookieTabIndexName = "__jfc_cookie_tabindex";
	/** ブラウザのクッキーにタブ選択状況を示す : FormContainerHead */
	public static final String CookieTabIndexHeadName = "__jfc_cookie_tabindex_head";
	/** ブラウザのクッキーにタブ選択状況を示す : TabContainer */
	public static final String CookieTabContainerPrefix = "__jfc_cookie_TabContainer_selectedTab_";

	/* ------------------ 共通定数 ------------------------- */

	// AppMap
	/** アプリ名 (AppMap変数名) */
	public static final String AppNameAppmapName = "__jfc_app_name";

	/** アプリ名 (セッション変数名) */
	public static final String AppNameSessionName = "__jfc_app_name";

	/** 直前のアクション : referrer (AppMap変数名) */
	public static final String ReferrerAppmapName = "__jfc_referrer";

	/** 処理の状態 (nullの場合: 最初、success: ok / error: 失敗) */
	public static final String StatusAppmapName = "__jfc_status";

	// Request
	/** 処理の状態 (nullの場合: 最初、success: ok / error: 失敗)  */
	public static final String StatusRequestName = "__jfc_status";

	// Request
	/** 画面ID (Request変数名) */
	public static final String ScreenIdRequestName = "__jfc_screen_id";
	/** 画面ID (Request変数名) */
	public static final String ScreenIdRequestName2 = "__jfc_screen_nid";

	/**
	 * 画面種別 (Request変数名)
	 * ScreenType
	 */
	public static final String ScreenTypeRequestName = "__jfc_screen_type";

	// Appmap
	/** ログオンチェックを無視するフラグ */
	public static final String IgnoreLogoncheckAppmapName = "__jfc_ignore_logoncheck";

	/** Multi画面制御変数名 */
	public static final String MultiPagemapName = "__jfc_multi";

	/**
	 * コンテナソートキー指定
	 */
	public static final String ContainerSortKeyPagemapName = "__jfc_container_sortkey";

	/**
	 * Page-map key, grouped with the other Pagemap-named constants.
	 */
	public static final String BackActionPagemapName = "__jfc_back_action";

	/**
	 * appMapAttrName and pageMapAttrName differ only in their last word, "app" and "page".
	 */
	public static final String appMapAttrName = "__jfc_app";
	public static final String pageMapAttrName = "__jfc_page";

	/**
	 * redirectId lacks the "__jfc_" prefix, so it is the same string a plain key or parameter
	 * named "redirectId" would use.
	 */
	public static final String redirectMapAttrName = "__jfc_redirect";
	public static final String redirectId = "redirectId";

	/** プリファレンス CssFilename 名 */
	public static final String CssfilenamePreferenceName = "cssfilename";

	/** プリファレンス FontsizeFilename 名 */
	public static final String FontsizefilenamePreferenceName = "fontsizefilename";

	/**
	 * 内部コントロール指定フラグ名
	 */
	public static final String innerControlFlagName = "__jfc_control";

	/**
	 * 柔軟な画面遷移用。更新 or 表示指定フラグ名 : 表示.
	 */
	public static final String controlJumpToShowActionAttrName = "__jfc_control.jump_show";

	/**
	 * 柔軟な画面遷移用。更新 or 表示指定フラグ名 : 更新.
	 */
	public static final String controlJumpToUpdateActionAttrName = "__jfc_control.jump_update";

	/**
	 * 解放する必要があるロックを保持するコレクションのキー.
	 */
	public static final String PageLockUtilsReleasableCollectionKey = "__jfc_PageLockUtilsReleasableCollection";
	/* ------------ 画面種別 ショートカット -------------------------- */
	
	/** 
	 * 画面種別 show画面 
	 */
	public static final String ShowScreenType = "show";
	/** 
	 * 画面種別 showList画面 
	 */
	public static final String ShowListScreenType = "showList";
	/** 
	 * 画面種別 insert画面 
	 */
	public static final String InsertScreenType = "insert";
	/** 
	 * 画面種別 copy画面 
	 */
	public static final String CopyScreenType = "copy";
	/** 
	 * 画面種別 update画面 
	 */
	public static final String UpdateScreenType = "update";
	/** 
	 * 画面種別 delete画面 
	 */
	public static final String DeleteScreenType = "delete";
	/** 
	 * 画面種別 download画面 
	 */
	public static final String DownloadScreenType = "download";
	/** 
	 * 画面種別 uploadupdate画面 
	 */
	public static final String UploadUpdateScreenType = "uploadUpdate";
	/** 
	 * 画面種別 updateList画面 
	 */
	public static final String UpdateListScreenType = "updateList";
	/** 
	 * 画面種別 ShowListMaster
	 */
	public static final String ShowListMasterType = "showListMaster";
	/** 
	 * 画面種別 showListCalendar画面
	 */
	public static final String ShowListCalendarScreenType = "showListCalendar";
	/** 
	 * 画面種別 システム画面
	 */
	public static final String SystemScreenType = "system";
	/** 
	 * 画面種別 その他
	 */
	public static final String UnknownScreenType = "unknown";

}
