/*
 * Common contract for the table repositories: create, clear or drop an entity's table, and save
 * one item.
 */
package com.obririo.powerinlock.data;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface Repository<T> {

    int clearTable() throws SQLException;

    int createTableIfNotExists() throws SQLException;

    int dropTable() throws SQLException;

    Dao.CreateOrUpdateStatus createOrUpdate(T item) throws SQLException;

}
