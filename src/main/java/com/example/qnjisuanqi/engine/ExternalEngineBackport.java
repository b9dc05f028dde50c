package com.example.qnjisuanqi.engine;
