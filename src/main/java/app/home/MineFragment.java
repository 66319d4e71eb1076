package app.home;
