package com.example.tjgym.db;

import java.util.Map;

public interface UserService {
	// 按用户编号查询用户，返回 列名 → 值
	Map<String, Object> vewUser(String[] selectionArgs);
}
