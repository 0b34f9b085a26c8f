/*
 * Holds one quiz item read from a JSONObject: the constructor copies each key into a typed field
 * with a fallback default, the setters change only those fields, and toJson writes every field
 * back into the very JSONObject the item was built from. That object is shared with whoever passed
 * it in, so they see the written values once toJson has run. The static confusionOptions returns
 * the entries of a JSONArray of option objects in random order, and randomSelect picks one entry
 * at random.
 */
package com.Telbemex.data;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question {

	    /**
	     * Backing object kept from the constructor; toJson writes into it and returns it, so it is
	     * the only place where field changes reach JSON.
	     */
	    private JSONObject mQuestion = null;

	    private int qt_id; //'题目ID',
	    private String qt_supertype;//  '一级目录',
	    private String qt_subtype; //'二级目录',
	    private int qt_level = 1;  //'题目难度',
	    private int qt_type = 1;   //'题目类型',
	    private String qt_attach = "";//  '题目描述的附件连接资源',
	    private String qt_content;//  '题目具体内容',
	    private String qt_options;//  '选择题选项',
	    private String qt_result; //'正确答案结果',
	    
	    private int qt_score = 0; //'本题解答，完全正确可获得分数',
	    private int qt_answer_score = 0; //'本题解答，您的答案获得分数',
	    private String qt_attr;   //'题目关键字',
	    private String qt_userid;//  '出题人',
	    private String qt_createtime;//  '出题时间',
	    private int qt_exam_score;  //'本题解答总经验',
	    private int qt_exam_count;// '本题解答总次数',
	    private String appid;  //    'APPID',
	    private String qt_answer;   // '用户答案',
	    
	    /**
	     * Keeps a reference to q, not a copy. A missing or mistyped key leaves only its own
	     * field at the default: qt_level and qt_type 1, qt_attach "", scores 0, strings
	     * null. A null q throws NullPointerException, which is not caught.
	     */
	    public Question(JSONObject q) {
			super();
			this.mQuestion = q;
				// A missing or non-numeric qt_id falls back to 0, so an id of 0 cannot be told
				// apart from an absent one.
				this.qt_id = this.mQuestion.optInt("qt_id", 0);
				this.qt_supertype = this.mQuestion.optString("qt_supertype", null);
				this.qt_subtype = this.mQuestion.optString("qt_subtype", null);
				this.qt_level = this.mQuestion.optInt("qt_level", 1);
				this.qt_type = this.mQuestion.optInt("qt_type", 1);
			    this.qt_attach = this.mQuestion.optString("qt_attach", "");
			    this.qt_content = this.mQuestion.optString("qt_content", null);
			    this.qt_options = this.mQuestion.optString("qt_options", null);
			    this.qt_result = this.mQuestion.optString("qt_result", null);
			    this.qt_score =  this.mQuestion.optInt("qt_score", 0);
			    this.qt_attr = this.mQuestion.optString("qt_attr", null);
			    this.qt_userid =this.mQuestion.optString("qt_userid", null);
			    this.qt_createtime =this.mQuestion.optString("qt_createtime", null);
			    this.qt_exam_score = this.mQuestion.optInt("qt_exam_score", 0);
			    this.qt_exam_count = this.mQuestion.optInt("qt_exam_count", 0);
			    this.appid = this.mQuestion.optString("appid", null);
			    this.qt_answer =  this.mQuestion.optString("qt_answer", null);
			    this.qt_answer_score = this.mQuestion.optInt("qt_answer_score", 0);

		}
	    
	    /**
	     * Builds a new JSONArray holding the same option objects in random order: each round draws
	     * one element uniformly from those still left and keeps the rest for the next round. Null
	     * or empty input gives null, and a JSONException (an element that is not a JSONObject)
	     * also gives null. Example with [A,B,C]: round one has len 3 and n=1, so B is drawn and
	     * [A,C] remain; round two has len 2 and n=0, so A is drawn and [C] remains; the loop stops
	     * and C is appended, giving [B,A,C].
	     */
	    static public JSONArray confusionOptions(JSONArray options ){
	    	JSONArray temp = new JSONArray();
	    	if (options == null || options.length() == 0){
	    		temp = null;
	    		return temp;
	    	}
		    try {
		    	// The last element needs no draw, so the loop stops at one; a one-element input
		    	// skips the loop and comes back as a one-element array.
		    	while(options.length() != 1){
		    		//先随机选择一条
		    		JSONArray t = new JSONArray();
		    		int len = options.length();
		    		Random r = new Random();
		    		int n = r.nextInt(len); 
		    		JSONObject b = options.getJSONObject(n);
		    		//放回去
		    		for (int i = 0; i< len;i++){
		    			if (i != n ){
		    				t.put(options.getJSONObject(i));
		    			}
		    		}
		    		// Only the local variable is rebound to the shrinking copy, so the caller's
		    		// array keeps all its elements.
		    		options = t;
		    		if (b == null) return null;
		    		temp.put(b);
		    		
		    	}
		    	JSONObject b = options.getJSONObject(0);
		    	if (b == null) return null;
	    		temp.put(b);
	    		
			} catch (JSONException e) {
				// The partly filled result is dropped, so a failure yields null rather than a
				// shorter list.
				temp = null;
				e.printStackTrace();
			}
		    
	    	return temp;
	    }
	   
	    /**
	     * Picks index floor(random * len), which lies in 0..len-1 because Math.random is below 1;
	     * for example, len 4 with random 0.6 gives n = 2. An empty array makes getJSONObject(0)
	     * throw JSONException, which returns null; a null array throws NullPointerException.
	     */
	    private static JSONObject randomSelect(JSONArray options) {
	    	JSONArray temp = new JSONArray();
	    	int len = options.length();
	    	double random = Math.random(); 
	    	
	    	JSONObject b = null;
		    try {
		    	int n = (int) (random*len); 
				b = options.getJSONObject(n);
				//放回去
	    		for (int i = 0; i< len;i++){
	    			if (i != n ){
	    				temp.put(options.getJSONObject(i));
	    			}
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
	    	
	    	return b;
		}
	    
		/**
		 * Writes each field back under the key the constructor read it from and returns the same
		 * object, not a copy. With org.json, putting a null value removes the key, so string
		 * fields that are null drop their keys from the object. A JSONException stops the
		 * remaining writes, but the partly updated object is still returned.
		 */
		public JSONObject toJson() {
				try {
						this.mQuestion.put("qt_id", this.qt_id);
						this.mQuestion.put("qt_supertype", this.qt_supertype);
						this.mQuestion.put("qt_subtype", this.qt_subtype);
				    	this.mQuestion.put("qt_level", this.qt_level);
				    	this.mQuestion.put("qt_type",this.qt_type);
				    	this.mQuestion.put("qt_attach", this.qt_attach);
				    	this.mQuestion.put("qt_content", this.qt_content);
						
				    	this.mQuestion.put("qt_options",  this.qt_options);  
				    	this.mQuestion.put("qt_result" , this.qt_result); 
				    	this.mQuestion.put("qt_score", this.qt_score); 
				    	this.mQuestion.put("qt_attr", this.qt_attr);  
				    	this.mQuestion.put("qt_userid", this.qt_userid);  
				    	this.mQuestion.put("qt_createtime", this.qt_createtime);
				    	this.mQuestion.put("qt_exam_score", this.qt_exam_score);
				    	this.mQuestion.put("qt_exam_count",this.qt_exam_count);
				    	this.mQuestion.put("appid", this.appid);  
				    	this.mQuestion.put("qt_answer", this.qt_answer);
				    	this.mQuestion.put("qt_answer_score", this.qt_answer_score);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			return this.mQuestion;
		}
	    
		public int getQt_id() {
			return qt_id;
		}

		/**
		 * Setters change only the field; the backing JSONObject changes only when toJson is
		 * called.
		 */
		public void setQt_id(int qt_id) {
			this.qt_id = qt_id;
		}

		public String getQt_supertype() {
			return qt_supertype;
		}

		public void setQt_supertype(String qt_supertype) {
			this.qt_supertype = qt_supertype;
		}

		public String getQt_subtype() {
			return qt_subtype;
		}

		public void setQt_subtype(String qt_subtype) {
			this.qt_subtype = qt_subtype;
		}

		public int getQt_level() {
			return qt_level;
		}

		public void setQt_level(int qt_level) {
			this.qt_level = qt_level;
		}

		public int getQt_type() {
			return qt_type;
		}

		public void setQt_type(int qt_type) {
			this.qt_type = qt_type;
		}

		public String getQt_attach() {
			return qt_attach;
		}

		public void setQt_attach(String qt_attach) {
			this.qt_attach = qt_attach;
		}

		public String getQt_content() {
			return qt_content;
		}

		public void setQt_content(String qt_content) {
			this.qt_content = qt_content;
		}

		public String getQt_options() {
			return qt_options;
		}

		public void setQt_options(String qt_options) {
			this.qt_options = qt_options;
		}

		public String getQt_result() {
			return qt_result;
		}

		public void setQt_result(String qt_result) {
			this.qt_result = qt_result;
		}

		public int getQt_score() {
			return qt_score;
		}

		public void setQt_score(int qt_score) {
			this.qt_score = qt_score;
		}

		public String getQt_attr() {
			return qt_attr;
		}

		public void setQt_attr(String qt_attr) {
			this.qt_attr = qt_attr;
		}

		public String getQt_userid() {
			return qt_userid;
		}

		public void setQt_userid(String qt_userid) {
			this.qt_userid = qt_userid;
		}

		public String getQt_createtime() {
			return qt_createtime;
		}

		public void setQt_createtime(String qt_createtime) {
			this.qt_createtime = qt_createtime;
		}



		public String getAppid() {
			return appid;
		}

		public void setAppid(String appid) {
			this.appid = appid;
		}

		public String getQt_answer() {
			return qt_answer;
		}

		public void setQt_answer(String qt_answer) {
			this.qt_answer = qt_answer;
		}

		public int getQt_answer_score() {
			return qt_answer_score;
		}

		public void setQt_answer_score(int qt_answer_score) {
			this.qt_answer_score = qt_answer_score;
		}

		public int getQt_exam_score() {
			return qt_exam_score;
		}

		public void setQt_exam_score(int qt_exam_score) {
			this.qt_exam_score = qt_exam_score;
		}

		public int getQt_exam_count() {
			return qt_exam_count;
		}

		public void setQt_exam_count(int qt_exam_count) {
			this.qt_exam_count = qt_exam_count;
		}
}
