/*
 * Receives a deployment notice over HTTP and hands the package id to the deployment service,
 * replying with success at once; the download and install run on a separate thread, so the reply
 * says nothing about whether the update worked.
 */
package com.quanetia.dev.controller;

import com.quanetia.dev.bean.ZKResultMsg;
import com.quanetia.dev.service.DevDeployService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DevDeployController {

	@Autowired
	protected HttpServletRequest request;

	@Autowired
	protected HttpServletResponse response;

	@Autowired
	private DevDeployService service;

	@RequestMapping("/acceptNotice")
	@ResponseBody
	public ZKResultMsg acceptNotice(String text) {
		service.exec(text);
		return ZKResultMsg.success();
	}
}
