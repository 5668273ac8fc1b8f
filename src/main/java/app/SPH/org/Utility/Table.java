/*
 * Holds the table and column names of four local tables (registrations, alarms, friends and system
 * settings) as string constants, with one nested class per table. Each getter builds a new array
 * on every call, listing a subset of that table's columns in a fixed order. Callers may change the
 * returned array without affecting later calls.
 */
package app.SPH.org.Utility;

public class Table {

	public static class Register {
		public static final String 
			TABLE_NAME = "patdata";
		public static final String 
			NO = "no";
		public static final String 
			SAVE_CHECK = "issave",
			DEPT_ID = "deptid",
			DEPT_NAME = "deptname",
			OPDDATE = "opddate",
			OPDTIME = "opdtime",
			ESTITIME = "estitime",
			ROOM_ID	= "roomid",
			ROOM_NAME = "roomname",
		
			DOCTOR_ID = "doctorid",
			DOCTOR_NAME = "doctorname",
			SUB_DOCTOR_ID = "subdoctorid",
			SUB_DOCTOR_NAME = "subdoctorname",
			
			POINTID = "pointid",
			SPOINTID = "spointid",
			ROOM_LOCATION = "roomlocation",
			
			REGNUMBER = "regnumber",
			MEMO = "memo",
			FIRST_CHECK = "isfirst",
			
			NAME = "name",
			ID = "id",
			BIRTHDAY = "birthday",
			CELLPHONE = "cellphone",
			TELEPHONE = "telephone",
			ADDRESS = "address",
			OTHERS = "others";
		
		/**
		 * Covers every data column except NO, starting with SAVE_CHECK; POINTID, SPOINTID and
		 * ROOM_LOCATION appear here but in neither getter below.
		 */
		public static String[] getAllColumns() {
			String[] allColumns = {
				SAVE_CHECK,
				DEPT_ID, DEPT_NAME, OPDDATE, OPDTIME, ESTITIME,
				ROOM_ID, ROOM_NAME, ROOM_LOCATION,
				POINTID, SPOINTID, 
				DOCTOR_ID, DOCTOR_NAME,
				SUB_DOCTOR_ID, SUB_DOCTOR_NAME,
				REGNUMBER,
				MEMO,
				FIRST_CHECK,
				NAME, ID, BIRTHDAY, TELEPHONE, CELLPHONE, ADDRESS, OTHERS
			};
			
			return allColumns;
		}
		
		/**
		 * Narrower than getAllColumns: it leaves out NO, SUB_DOCTOR_ID, ROOM_LOCATION, the point
		 * ids, MEMO, FIRST_CHECK and the personal fields.
		 */
		public static String[] getUpdateColumns() {
			String[] allColumns = {
				SAVE_CHECK,
				DEPT_ID, DEPT_NAME, OPDDATE, OPDTIME, ESTITIME,
				ROOM_ID, ROOM_NAME,
				DOCTOR_ID, DOCTOR_NAME,
				SUB_DOCTOR_NAME,
				REGNUMBER,
			};
			
			return allColumns;
		}
		
		/**
		 * Same as getUpdateColumns, plus NO at the front and MEMO, NAME, ID and BIRTHDAY at the
		 * end; values paired by position must follow this order.
		 */
		public static String[] getSaveColumns() {
			String[] allColumns = {
				NO, SAVE_CHECK,
				DEPT_ID, DEPT_NAME, OPDDATE, OPDTIME, ESTITIME,
				ROOM_ID, ROOM_NAME,
				DOCTOR_ID, DOCTOR_NAME,
				SUB_DOCTOR_NAME,
				REGNUMBER,
				MEMO,
				NAME, ID, BIRTHDAY
			};
			
			return allColumns;
		}
	}
	
	public static class Alarm {
		public static final String 
			TABLE_NAME = "alarmdata";
		
		public static final String 
			NO = "no",
			DEPT_ID = "deptid",
			DEPT_NAME = "deptname",
			OPDDATE = "opddate",
			OPDTIME = "opdtime",
			ESTITIME = "estitime",
			ROOM_ID	= "roomid",
			ROOM_NAME = "roomname",
			ROOM_LOCATION = "roomlocation",
		
			DOCTOR_ID = "doctorid",
			DOCTOR_NAME = "doctorname",
			SUB_DOCTOR_NAME = "subdoctorname",
			
			REGNUMBER = "regnumber",
			MEMO = "memo",
			FIRST_CHECK = "isfirst",
			WEAK_CHECK = "isweak",
			WEAK_TIME = "weaktime",
			NAME = "name",
			ID = "id",
			BIRTHDAY = "birthday",
			OTHERS = "others";
		
		/**
		 * Unlike Register.getAllColumns, this list starts with NO and adds WEAK_CHECK and
		 * WEAK_TIME between FIRST_CHECK and the personal fields.
		 */
		public static String[] getAllColumns() {
			String[] allColumns = {
				NO,
				DEPT_ID, DEPT_NAME, OPDDATE, OPDTIME, ESTITIME,
				ROOM_ID, ROOM_NAME, ROOM_LOCATION,
				DOCTOR_ID, DOCTOR_NAME,
				SUB_DOCTOR_NAME,
				REGNUMBER,
				MEMO,
				FIRST_CHECK,
				WEAK_CHECK, WEAK_TIME,
				NAME, ID, BIRTHDAY,
				OTHERS
			};
			
			return allColumns;
		}
		
		/**
		 * Five columns: the department, date, time, room and doctor ids.
		 */
		public static String[] getAlarmSettingColumns() {
			String[] alarmcolumn = { 
				DEPT_ID,
				OPDDATE,
				OPDTIME,
				ROOM_ID,
				DOCTOR_ID
			};
			
			return alarmcolumn;
		}
		
	}
	
	public static class Friends {
		public static final String 
			TABLE_NAME = "friends";
		public static final String 
			NO = "no",
			NAME = "name",
			ID = "id",
			BIRTHDAY = "birthday",
			CELLPHONE = "cellphone",
			TELEPHONE = "telephone",
			ADDRESS = "address",
			OTHERS = "others";
		
		/**
		 * Leaves out NO; the remaining order, from name to others, matches columns 1 to 7 that the
		 * friend picker in MessageDialogFragment joins into its message.
		 */
		public static String[] getallcolumn() {
			String[] allColumns = {
				NAME, ID, BIRTHDAY,TELEPHONE, CELLPHONE, ADDRESS, OTHERS
			};
			
			return allColumns;
		}
		
	}
	
	public static class System {
		public static final String 
			TABLE_NAME = "sysdata";
		public static final String 
			NO = "no",
			HOSPITAL_ID = "hos_id",
			HOSPITAL_NAME = "hos_name",
			LANGUAGE = "language",
			AUTO_WEAK = "autoweak",
			AUTO_SAVE = "autosave",
			AUTO_AD = "autoad",
			OTHERS = "others";
		
		/**
		 * Only the two hospital fields, id first.
		 */
		public static String[] gethospitalcolumn() {
			String[] setting = {  
					HOSPITAL_ID,
					HOSPITAL_NAME
			};
			
			return setting;
		}
		
		/**
		 * Only the three auto flags.
		 */
		public static String[] getsettingcolumn() {
			String[] setting = {  
					AUTO_WEAK,
					AUTO_SAVE,
					AUTO_AD
			};
			
			return setting;
		}
		
		public static String[] getEXsettingcolumn() {
			String[] setting = {
					HOSPITAL_ID,
					HOSPITAL_NAME,
					LANGUAGE,
					OTHERS
			};
			
			return setting;
		}	
		
		/**
		 * Leaves out NO and AUTO_AD, although getsettingcolumn includes AUTO_AD.
		 */
		public static String[] getallcolumn() {
			String[] setting = {  
					HOSPITAL_ID,
					HOSPITAL_NAME,
					LANGUAGE,
					AUTO_WEAK,
					AUTO_SAVE,
					OTHERS
			};
			
			return setting;
		}	
	}
}
