package com.example.tjgym.view.find.mypackage;

/**
 * 套餐 12 的购买页，与 BuyInfoTwo 相同
 */
public class BuyInfo extends BuyInfoTwo {
}
