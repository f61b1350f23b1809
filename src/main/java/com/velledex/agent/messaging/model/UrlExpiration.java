package com.velledex.agent.messaging.model;

public class UrlExpiration {
}
