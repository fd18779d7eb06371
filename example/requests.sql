-- The example's table of notification requests, read by example/config.notifier.
create table if not exists sis_request (
    id         serial primary key,
    gateway    varchar(128) not null,
    subject    varchar(128),
    content    varchar(1024),
    address    varchar(255) not null,
    resend     varchar(32),
    ttl        varchar(32),
    polled     integer not null default 0
);
create table if not exists sis_log (
    event varchar(32) not null,
    at    timestamp not null default now()
);
