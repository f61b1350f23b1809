package com.velledex.common.storage.model;

import com.velledex.common.data.model.TrackedStatistic;

/** A row of the user statistics; the user statistic sources read their rows as this type. */
public class UserStatistic extends TrackedStatistic {
}
