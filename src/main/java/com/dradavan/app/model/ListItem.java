package com.dradavan.app.model;

/**
 * Base type for entries shown in a list
 */
public class ListItem {
}
