/*
 * Holds the fields of one read ID card as strings and turns them into labelled rows for a list.
 * The setters fill the fields one at a time. toMap then builds a new list on each call, so later
 * setter calls show only in lists built afterwards.
 */
package com.ai.readcard.bluetooth;

import java.util.ArrayList;
import java.util.List;

/**
 * 身份证信息. The fields are what the page gets as "key"; toMap gives the rows the window lists.
 */
public class IdentificationCardBean {
	private String name;
	private String sex;
	private String nation;
	private String birth;
	private String address;
	private String idCardNo;
	private String authority;
	private String validate;
	/**
	 * Base64 photo; null when the reader gave none.
	 */
	private String image;

	public void setName(String name) {
		this.name = name;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setIdCardNo(String idCardNo) {
		this.idCardNo = idCardNo;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public void setValidate(String validate) {
		this.validate = validate;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * Rows come in a fixed order of eight labels. The photo is never a row, and an unset field
	 * gives the text null after its label, through KeyValue.toString.
	 */
	public List<KeyValue> toMap() {
		List<KeyValue> list = new ArrayList<KeyValue>();
		list.add(new KeyValue("姓名", name));
		list.add(new KeyValue("性别", sex));
		list.add(new KeyValue("民族", nation));
		list.add(new KeyValue("出生", birth));
		list.add(new KeyValue("住址", address));
		list.add(new KeyValue("身份证号", idCardNo));
		list.add(new KeyValue("签发机关", authority));
		list.add(new KeyValue("有效期", validate));
		return list;
	}

	/**
	 * One label/value row; the list shows it as "label：value".
	 */
	public static class KeyValue {
		public final String key;
		public final String value;

		public KeyValue(String key, String value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public String toString() {
			// The separator is a full-width colon, which the row texts the tests expect also use.
			return key + "：" + value;
		}
	}
}
