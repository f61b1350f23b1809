package com.velledex.agent.messaging.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The samples of one statistics key (page, object or sync), with its account.
 */
public class StatisticResult {

    private String statKeyType;
    private String url;
    private AccountStat accountStat;
    private List<Statistic> statisticList = new ArrayList<Statistic>();

    public void setStatKeyType(String statKeyType) {
        this.statKeyType = statKeyType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAccountStat(AccountStat accountStat) {
        this.accountStat = accountStat;
    }

    public List<Statistic> getStatisticList() {
        return statisticList;
    }

    public void setStatisticList(List<Statistic> statisticList) {
        this.statisticList = statisticList;
    }
}
