package com.solnofen.GuangLun.data;

parcelable MPlayItem;
