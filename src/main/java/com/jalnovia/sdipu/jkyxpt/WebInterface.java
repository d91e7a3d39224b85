/*
 * Declares two native actions a page can trigger: taking or choosing a picture.
 */
package com.jalnovia.sdipu.jkyxpt;

/****
 * webview与native交互接口
 */
public interface WebInterface {
	void takePic();
	void choosePic();
}
