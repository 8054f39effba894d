package com.selnenix.vl.food_seller.createorder
