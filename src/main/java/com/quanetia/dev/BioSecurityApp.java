/*
 * Starts the Spring Boot application that hosts the deployment endpoint, with asynchronous method
 * support turned on, and answers GET /home with a fixed greeting string.
 */
package com.quanetia.dev;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 微服务启动 和 接口接收
 */
@Controller
@SpringBootApplication  // 相当于是@Configuration @EnableAutoConfiguration @ComponentScan
@EnableAsync
public class BioSecurityApp {

    @RequestMapping(value = "/home", method = RequestMethod.GET)
    @ResponseBody
    public String home(){
        return "你好，Spring Boot";

    }

    /**
     * java的main函数 每个springboot项目必须要有一个main的入口 类似于JAVA项目 在mian方法中启动了整个springboot
     *
     * @param args String[]
     */
    public static void main(String[] args) {
        // Building the SpringApplication from this class makes it the configuration source, so
        // component scanning starts at this package and picks up the controller and service in its
        // subpackages.
        SpringApplication springApplication = new SpringApplication(BioSecurityApp.class);
        springApplication.run(args);
    }

}
