/*
 * Holds application-wide constants: a JavaScript snippet to inject into web content, and three
 * numeric values.
 */
package com.sap.mcm.android.util;

/**
 * Pre-defines a set of constants used by the application.
 */
public interface ApplicationConstants {


	final String JS_WINDOW_OPEN_CLOSE = "javascript:(function () {" +
            "'use strict';" +
            "window.open = function (url, name, specs, replace) {" +
            "var iframe = document.createElement('IFRAME');" +
            "iframe.setAttribute('src', 'mdocs://open||' + url);" +
            "document.body.appendChild(iframe);" +
            "document.body.removeChild(iframe);" +
            "iframe = null;" +
            "};" +
            "window.close = function () {" +
            "var iframe = document.createElement('IFRAME');" +
            "iframe.setAttribute('src', 'mdocs://close');" +
            "document.body.appendChild(iframe);" +
            "document.body.removeChild(iframe);" +
            "iframe = null;" +
            "};" +
            "window.mdocsLinkOpenWindowHandler = function (anchor) {" +
            "return function () {" +
            "window.open(anchor.getAttribute('href'));" +
            "return false;" +
            "};" +
            "};" +
            "window.mdocsReadyInterval = setInterval(function () {" +
            "if (document.readyState === 'complete') {" +
            "var i, ab = document.getElementsByTagName('a')," +
            "abLength = ab.length;" +
            "for (i = 0; i < abLength; i += 1) {" +
            "if (ab[i].getAttribute('target') === '_blank') {" +
            "ab[i].removeAttribute('target');" +
            "ab[i].onclick = window.mdocsLinkOpenWindowHandler(ab[i]);" +
            "}" +
            "}" +
            "clearInterval(window.mdocsReadyInterval);" +
            "}" +
            "}, 20);" +
            "}());";
	

	public static final double SP1 = 1.1;
	public static final double SP2 = 1.2;
	public static final double SP3 = 1.3;
}
