/*
 * Hands out a new ServicesDAOImpl on every call; nothing is cached.
 */
package com.veltevex.efatura.dao.services;

public class ServicesDAOFactory {

    public ServicesDAOFactory() {
    }

    public static ServicesDAO getServicesDAO() {
      return new ServicesDAOImpl();
    }
}
