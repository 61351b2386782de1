<?php
// Stand-in for the app's compression server (the real one can't be had): a small working replacement
// for videoCompressor.php?method=uploadMedia|uploadedMediaHistory|register|login. It compresses with
// ffmpeg, keeps users, history and files under data/ beside it, and serves the files from there.
// Start: php -S 127.0.0.1:8080 -t stubs/server   (needs php-cli and ffmpeg)

const DATA = __DIR__ . '/data';

header('Content-Type: application/json');

function answer($body, $status = 200)
{
    http_response_code($status);
    echo json_encode($body);
    exit;
}

/** The stored JSON document $name, empty before its first save. */
function load($name)
{
    $file = DATA . "/$name.json";
    return is_file($file) ? json_decode(file_get_contents($file), true) : [];
}

/** Runs $change on the stored JSON document $name under an exclusive lock, saving what it returns. */
function update($name, $change)
{
    $lock = fopen(DATA . '/.lock', 'c');
    flock($lock, LOCK_EX);
    [$doc, $result] = $change(load($name));
    file_put_contents(DATA . "/$name.json", json_encode($doc));
    flock($lock, LOCK_UN);
    return $result;
}

function url($path)
{
    return 'http://' . $_SERVER['HTTP_HOST'] . '/data/' . $path;
}

/** The size as the app writes sizes: whole KB under 1 MB, else whole MB. */
function size_text($bytes)
{
    $kb = intdiv($bytes, 1024);
    return intdiv($kb, 1024) == 0 ? $kb . 'KB' : intdiv($kb, 1024) . 'MB';
}

function ffmpeg($args)
{
    exec('ffmpeg -y -loglevel error ' . $args . ' 2>&1', $output, $status);
    if ($status != 0) {
        answer(['result' => 'false', 'message' => 'Compression failed: ' . implode(' ', $output)], 500);
    }
}

function upload_media()
{
    $file = $_FILES['mediaFile'] ?? null;
    if (!$file || $file['error'] != UPLOAD_ERR_OK) {
        answer(['result' => 'false', 'message' => 'No media file'], 400);
    }
    $userId = $_POST['userId'] ?? '';
    $type = ($_POST['mediaType'] ?? '') == 'image' ? 'image' : 'video';
    $fileName = basename($_POST['fileName'] ?? $file['name']);
    $id = preg_replace('/\D/', '', $_POST['confirmationID'] ?? '') . bin2hex(random_bytes(4));
    @mkdir(DATA . '/media', 0777, true);
    $original = DATA . "/media/$id-original";
    move_uploaded_file($file['tmp_name'], $original);
    if ($type == 'image') {
        $compressed = $thumb = "media/$id.jpg";
        ffmpeg('-i ' . escapeshellarg($original) . ' -q:v 12 ' . escapeshellarg(DATA . "/$compressed"));
    } else {
        $compressed = "media/$id.mp4";
        $thumb = "media/$id-thumb.jpg";
        ffmpeg('-i ' . escapeshellarg($original) . ' -c:v libx264 -preset veryfast -crf 32 -pix_fmt yuv420p -c:a aac -b:a 96k '
            . escapeshellarg(DATA . "/$compressed"));
        ffmpeg('-i ' . escapeshellarg(DATA . "/$compressed") . ' -frames:v 1 ' . escapeshellarg(DATA . "/$thumb"));
    }
    unlink($original);
    $size = size_text(filesize(DATA . "/$compressed"));
    if ($userId !== '') {
        update('history', function ($history) use ($userId, $id, $compressed, $thumb, $size, $fileName, $type) {
            $history[$userId][] = ['mediaId' => $id, 'media' => $compressed, 'thumb' => $thumb, 'mediaSize' => $size,
                'fileName' => $fileName, 'mediaType' => $type];
            return [$history, null];
        });
    }
    answer(['newFileSize' => $size, 'compressFilePath' => url($compressed), 'thumbFileUrl' => url($thumb)]);
}

function uploaded_media_history()
{
    $items = load('history')[$_GET['userId'] ?? ''] ?? [];
    $data = [];
    foreach (array_reverse($items) as $item) {
        $data[] = ['mediaId' => $item['mediaId'], 'mediaUrl' => url($item['media']), 'thumbUrl' => url($item['thumb']),
            'mediaSize' => $item['mediaSize'], 'fileName' => $item['fileName'], 'mediaType' => $item['mediaType']];
    }
    answer(['data' => $data]);
}

function register()
{
    $user = ['name' => trim($_POST['name'] ?? ''), 'email' => trim($_POST['email'] ?? ''), 'mobile' => trim($_POST['mobile'] ?? ''),
        'password' => password_hash($_POST['password'] ?? '', PASSWORD_DEFAULT)];
    if ($user['name'] === '' || ($_POST['password'] ?? '') === '' || ($user['email'] === '' && $user['mobile'] === '')) {
        answer(['result' => 'false', 'message' => 'Name, password and an email or mobile number are needed']);
    }
    answer(update('users', function ($users) use ($user) {
        foreach ($users as $other) {
            foreach (['email', 'mobile'] as $key) {
                if ($user[$key] !== '' && strcasecmp($user[$key], $other[$key]) == 0) {
                    return [$users, ['result' => 'false', 'message' => "This $key is already registered"]];
                }
            }
        }
        $user['userId'] = (string) (count($users) + 1);
        $users[] = $user;
        return [$users, ['result' => 'true', 'message' => 'Account created', 'userId' => $user['userId'], 'name' => $user['name']]];
    }));
}

function login()
{
    $login = trim($_POST['emailOrMobile'] ?? '');
    foreach (load('users') as $user) {
        if ($login !== '' && (strcasecmp($login, $user['email']) == 0 || $login === $user['mobile'])) {
            if (password_verify($_POST['password'] ?? '', $user['password'])) {
                answer(['result' => 'true', 'message' => 'Welcome back', 'userId' => $user['userId'], 'name' => $user['name']]);
            }
            answer(['result' => 'false', 'message' => 'Wrong password']);
        }
    }
    answer(['result' => 'false', 'message' => 'No account with this email or mobile number']);
}

@mkdir(DATA, 0777, true);
switch ($_GET['method'] ?? '') {
    case 'uploadMedia':
        upload_media();
    case 'uploadedMediaHistory':
        uploaded_media_history();
    case 'register':
        register();
    case 'login':
        login();
    default:
        answer(['result' => 'false', 'message' => 'Unknown method'], 404);
}
