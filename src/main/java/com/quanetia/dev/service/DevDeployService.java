/*
 * Prints the received package id to standard output, starts one new deploy thread per call and
 * returns null without waiting for it.
 */
package com.quanetia.dev.service;

import com.quanetia.dev.thread.DevDeployThread;

import org.springframework.stereotype.Service;

@Service
public class DevDeployService {

	public String exec(final String packid) {

		System.out.println(packid);

		DevDeployThread thread = new DevDeployThread(packid);
		thread.start();
		return null;
	}
}
